/*
 * Tests of the FrameScript interpreter, driven through Repl: results gives the printed result of
 * each statement in order, main runs a console session and returns its transcript, and capture
 * collects what a block prints. Each test uses its own name prefix (s1 to s5), and later steps
 * reach declared scripts and domains again through Atom.intern.
 */
package unsw.cse.framescript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Scripts, domains and conversations. */
class ScriptsTest {

    @Test
    void scriptsWithParentsTriggersDaemonsAndSlots() {
        // Traced: the animal event fires the s1base trigger, so its on_entry prints entering
        // before the s1pet rule answers, with ^kind taken from the slot kind: soft. rain matches
        // no rule, so failsafe s1fs answers with ^0, the whole input. news moves the topic to
        // s1news, printing left and then entering, and its code part answers through match.
        assertEquals(List.of("<Script s1fs>", "<Script s1base>", "<Script s1pet>", "<Script s1news>",
                "<< >>", "entering", "<< soft fur >>", "<< four legs >>", "<< fallback: rain >>",
                "left", "entering", "<< nothing new >>", "<< ok >>"),
            Repl.results("s1fs :: * => [fallback: ^0] .\n"
                + "s1base :: trigger {* animal *} failsafe s1fs on_entry print(\"entering\")\n"
                + "  on_exit print(\"left\") legs * => [four legs] .\n"
                + "s1pet :: instanceof s1base topic s1d kind: soft\n"
                + "  * fur * => [^kind fur]\n"
                + "  hello .\n"
                + "s1news :: inherits s1base domain s1d trigger {* news *}\n"
                + "  code if match(<< * news * >>) then << nothing new >> else << ok >> .\n"
                + "new_event(s1d, << hello >>).\n"           // no topic yet: no trigger fired
                + "new_event(s1d, << an animal with fur >>).\n"
                + "new_event(s1d, << legs >>).\n"
                + "new_event(s1d, << rain >>).\n"
                + "new_event(s1d, << any news >>).\n"
                + "new_event(s1d, << more >>).\n"));
        // a parent held as the script itself prints as inherits, as one held by its name does;
        // code starts a line of its own
        Script news = (Script)Atom.intern("s1news").value;
        // Replacing the parents with the script value itself checks the other form that asText
        // must print.
        news.parents = new FSList(Atom.intern("s1base").value);
        // The expected text shows that asText puts each part on its own tab-indented line.
        assertTrue(news.asText().contains("\n\tinherits s1base\n\tcode\n"), news.asText());
    }

    @Test
    void patternElementsAndMatchBuiltins() {
        // Positions count pattern elements from 1 and ^0 is the whole input. In * i like
        // <s2colour> * against i like red cars, ^2 is red and ^3 is cars. The three rotate events
        // answer first, second, first. #print(side) prints before the rule's answer. With guard
        // false, ^1 fails and the second guard holds. never has no true guard, so it gives the
        // empty << >>.
        assertEquals(List.of("<Script s2colour>", "<Script s2p>",
                "<< you like red things like cars >>", "<< a dog >>", "<< hi >>", "<< seq >>",
                "side", "<< ok >>", "<< first >>", "<< second >>", "<< first >>", "<< 6 >>",
                "<< pear pie >>", "<< yes >>", "<< no >>", "<< >>", "true", "false", "<< hello there >>",
                "<< foo >>", "true", "false"),
            Repl.results("s2colour :: {red | green | blue} .\n"
                + "s2p :: domain s2d\n"
                + "  * i like <s2colour> * => [you like ^2 things like ^3]\n"
                + "  i have ~ dog => [a dog]\n"
                + "  _ hello => hi\n"
                + "  * say [one | two] => seq\n"
                + "  side * => [ok #print(side)]\n"
                + "  rotate => [first | second]\n"
                + "  times * => ^(2 * 3)\n"
                + "  {apple | pear} pie => ^0\n"
                + "  guard * => {^1 -> yes | ^(not(match(<< guard true >>))) -> no}\n"
                + "  never * => [^(1 == 2) -> a | ^(1 == 2) -> b]\n"
                + ".\n"
                + "new_event(s2d, << i like red cars >>).\n"
                + "new_event(s2d, << i have a big dog >>).\n"
                + "new_event(s2d, << hello >>).\n"
                + "new_event(s2d, << they say two >>).\n"
                + "new_event(s2d, << side >>).\n"
                + "new_event(s2d, << rotate >>).\n"
                + "new_event(s2d, << rotate >>).\n"
                + "new_event(s2d, << rotate >>).\n"
                + "new_event(s2d, << times >>).\n"
                + "new_event(s2d, << pear pie >>).\n"
                + "new_event(s2d, << guard true >>).\n"
                + "new_event(s2d, << guard false >>).\n"
                + "new_event(s2d, << never >>).\n"
                + "match(<< * b * >>, << a b c >>).\n"
                + "match(<< * z >>, << a b c >>).\n"
                + "as_pattern(\"hello there\").\n"
                + "as_pattern(foo).\n"
                + "pattern(<< a >>).\n"
                + "pattern(foo).\n"));
    }

    @Test
    void botAndQuestionTalkOnTheConsole() throws Exception {
        // A line holding only . ends a bot. The last bot has no . line and so ends at the end of
        // the input. In the question session, #return(^1) ends it with my, which is printed as the
        // statement's result. Ed! comes back as hi Ed, without the !.
        String out = Repl.main("s3 :: domain s3d\n"
            + "  * name is * => [hi ^2]\n"
            + "  * age * => [fine #return(^1)]\n"
            + ".\n"
            + "bot(s3d).\nmy name is Ann.\n.\n"
            + "bot(s3d, << name is Bob >>).\n.\n"
            + "question(s3d, << name is Cy >>).\nname is Di.\nmy age.\n"
            + "bot(s3d).\nname is Ed!\n");
        // The expected transcript starts each statement with a > prompt and each bot reply with ?.
        assertEquals("FrameScript System\n> <Script s3>\n"
            + "> ? hi Ann\n? Bye!\n"
            + "> hi Bob\n? Bye!\n"
            + "> hi Cy\n? hi Di\n? fine\nmy\n"
            + "> ? hi Ed\n? Bye!\n> exit=0", out);
    }

    @Test
    void contextBuiltins() {
        // The three ** Done lines come from the two register calls and the last one, and the lone
        // <Script s4other> comes from failsafe. hello, x and both food events fall through to
        // s4other. After order's #goto(s4food), where reports s4food. pop answers with the empty
        // << >>, and the where after it reports s4menu again.
        assertEquals(List.of("<Script s4menu>", "<Script s4food>", "<Script s4other>", "** Done", "** Done",
                "<Script s4other>", "<< other: hello >>", "<< menu <Script s4menu> >>",
                "<< what would you like? >>", "<< <Script s4food> >>", "<< other: x >>",
                "<< going back <Script s4menu> >>", "<< other: food >>", "<< back <Script s4menu> >>",
                "<< other: food >>", "<< >>", "<< <Script s4menu> >>", "** Done", "false", "true"),
            Repl.results("s4menu :: trigger {* menu *}\n"
                + "  * menu * => [menu ^(current_context())]\n"
                + "  order * => [what would you like? #goto(s4food)]\n"
                + "  where * => ^(current_context())\n"
                + ".\n"
                + "s4food :: trigger {* food *}\n"
                + "  back * => [going back #goto(s4menu, << where >>)]\n"
                + "  where * => ^(current_context())\n"
                + "  prev * => [back #previous_topic(<< where >>)]\n"
                + "  pop * => #previous_topic()\n"
                + ".\n"
                + "s4other :: * => [other: ^0] .\n"
                + "register(s4d, s4menu).\n"
                + "register(s4d, s4food).\n"
                + "failsafe(s4d, s4other).\n"
                + "new_event(s4d, << hello >>).\n"
                + "new_event(s4d, << the menu >>).\n"
                + "new_event(s4d, << order >>).\n"
                + "new_event(s4d, << where >>).\n"
                + "new_event(s4d, << x >>).\n"
                + "new_event(s4d, << back >>).\n"
                + "new_event(s4d, << food >>).\n"
                + "new_event(s4d, << prev >>).\n"
                + "new_event(s4d, << food >>).\n"
                + "new_event(s4d, << pop >>).\n"
                + "new_event(s4d, << where >>).\n"
                // a domain equals the atom bound to it, not one bound to another domain
                + "register(s4e, s4other).\n"
                + "s4d == quote(s4e).\n"
                + "s4d == quote(s4d).\n"));
    }

    @Test
    void recogaltTriesTheAlternativesThenNomorealts() throws Exception {
        // Only the script declaration is needed here: the bot below finds it through the domain
        // s5d.
        Repl.results("s5 :: domain s5d\n"
            + "  * alt * => [RECOGALT #set_NOMOREALTS_suffix(sorry)]\n"
            + "  NOMOREALTS * => [none left ^1]\n"
            + "  * good * => [got ^2]\n"
            + ".\n");
        String out = Repl.capture(() -> {
            Script.Bot bot = new Script.Bot((Domain)Atom.intern("s5d").value, null, null);
            // Traced: an alt gives RECOGALT and second alt gives it again. a good one then answers
            // got one, with ^2 bound to one.
            bot.processInput("an alt", new String[] {"second alt", "a good one"});
            // With the alternatives used up, the NOMOREALTS rule answers, and its ^1 is the suffix
            // sorry set by the alt rule.
            bot.processInput("an alt", new String[] {"second alt"});
            // With no alternatives given, the RECOGALT at once leads to the same none left sorry.
            bot.processInput(Utils.getPattern("plain alt"));
        });
        assertEquals("got one\nnone left sorry\nnone left sorry\n", out);
    }
}
