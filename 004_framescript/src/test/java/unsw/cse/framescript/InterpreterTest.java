/*
 * Checks the read-eval loop end to end. Most tests feed statements through Repl.results and
 * compare the result lines in order, and one test starts the real program in a new JVM. Names such
 * as num, dg and si are chosen per test because definitions persist in the shared interpreter.
 * Errors are expected as printed lines, which also shows that a failing statement does not stop
 * the statements after it.
 */
package unsw.cse.framescript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The read-eval loop, expressions, functions and lists. */
class InterpreterTest {

    @Test
    void startLoadsFilesAndRunsTheLoop() throws Exception {
        // A library file passed on the command line; the finally block deletes it even when the
        // assertion fails.
        File lib = File.createTempFile("lib", ".fs");
        try {
            Files.writeString(lib.toPath(), "// a library\nsquare(x) = x * x.\n");
            // The expected output shows the banner, no output from loading the library, 49 for
            // square(7), ** Done for head([]), and exit status 0 once stdin runs out.
            String out = Repl.main("square(7).\nhead([]).\n", lib.getPath());
            assertEquals("FrameScript System\n> 49\n> ** Done\n> exit=0", out);
        } finally {
            lib.delete();
        }
    }

    @Test
    void expressionsAndFunctions() {
        // Each of the twelve statements gives one line. A definition prints its Expr, and 7 / 2
        // gives 3.5. print writes "3 4" and returns it as a string. quote keeps num + 1
        // unevaluated and eval then gives 11. error joins its arguments into an FS exception.
        assertEquals(List.of("10", "<Expr fact(n)>", "120", "3.5", "3 4", "\"3 4\"", "true",
                "\"x=10\"", "num + 1", "11", "FS Exception: bad 42", "\"a\\b\""),
            Repl.results("num = 10.\n"
                + "fact(n) = if n <= 1 then 1 else n * fact(n - 1).\n"
                + "fact(5).\n"
                + "7 / 2.\n"
                + "var a, b; a = 3; b = a + 1; print(a, \" \", b).\n"
                + "num * 2 == 20.\n"
                + "as_string(\"x=\", num).\n"
                + "quote(num + 1).\n"
                + "eval(quote(num + 1)).\n"
                + "error(\"bad \", 42).\n"
                // an escaped backslash right before the closing quote does not escape it
                + "as_string(\"a\\\\\", \"b\").\n"));
    }

    @Test
    void lists() {
        // numbers is [3, 1, 2]. forall returns the list of body values, and nth(2, numbers) gives
        // 2, the element at position 2 counting from 0. delete removes the 1, and list is true
        // only for the list.
        assertEquals(List.of("[ 3 1 2 ]", "[ 9 1 4 ]", "true", "false", "[ 0 3 1 2 ]", "true", "3",
                "[ 1 2 ]", "2", "3", "[ 3 1 2 4 ]", "[ 3 2 ]", "true", "false"),
            Repl.results("numbers = [3, 1, 2].\n"
                + "forall i in numbers : i * i.\n"
                + "1 in numbers.\n"
                + "5 in numbers.\n"
                + "cons(0, numbers).\n"
                + "member(2, numbers).\n"
                + "head(numbers).\n"
                + "tail(numbers).\n"
                + "nth(2, numbers).\n"
                + "length(numbers).\n"
                + "append(numbers, [4]).\n"
                + "delete(1, numbers).\n"
                + "list(numbers).\n"
                + "list(3).\n"));
    }

    @Test
    void precedenceAndAssociativity() {
        // 10 - 3 - 2 = 5 shows that minus associates to the left, which is why quote prints (a -
        // b) - c without brackets and keeps them in a - (b - c). pa = pb = 2 sets both variables.
        // not 1 + 1 == 3 being true matches not applying to the whole comparison.
        assertEquals(List.of("5", "14", "a - (b - c)", "a - b - c", "2", "2", "true", "true"),
            Repl.results("10 - 3 - 2.\n"
                + "2 + 3 * 4.\n"
                + "quote(a - (b - c)).\n"
                + "quote((a - b) - c).\n"
                + "pa = pb = 2.\n"
                + "pa.\n"
                + "not 1 + 1 == 3.\n"
                + "1 < 2 and 3 > 2 or false.\n"));
    }

    @Test
    void dispatchByNumberOfArguments() {
        // Each call to dg picks the definition with its number of arguments. A builtin such as in
        // rejects a count it lacks, and redefining length for one argument is refused.
        assertEquals(List.of("<Expr dg(x)>", "<Expr dg(x, y)>", "1", "2",
                "FS Exception: dg - not defined for 0 arguments",
                "FS Exception: in - not defined for 1 argument",
                "FS Exception: dundefined is not defined",
                "FS Exception: length is already defined for 1 arguments in a subroutine"),
            Repl.results("dg(x) = 1.\ndg(x, y) = 2.\ndg(0).\ndg(0, 0).\ndg().\n"
                + "in(1).\ndundefined(1).\nlength(x) = 0.\n"));
    }

    @Test
    void scopingOfLocalsAndLoopVariables() {
        // si stays 100 after the loop, so the loop variable has its own register. In ssum, the
        // body's updates reach the local ss, which sums to 10, yet ss at top level is only the
        // atom. sfib(10) = 55 needs every call to keep its own n.
        assertEquals(List.of("100", "[ 1 2 ]", "100", "<Expr ssum(L)>", "10", "ss", "<Expr sfib(n)>", "55"),
            Repl.results("si = 100.\n"
                + "forall si in [1, 2] : si.\n"
                + "si.\n"
                // the loop body updates the function's local; the local does not leak out
                + "ssum(L) = (var ss; ss = 0; forall e in L : ss = ss + e; ss).\n"
                + "ssum([1, 2, 3, 4]).\n"
                + "ss.\n"
                // each call has its own parameter
                + "sfib(n) = if n < 2 then n else sfib(n - 1) + sfib(n - 2).\n"
                + "sfib(10).\n"));
    }

    @Test
    void syntaxErrorsDoNotStopTheLoop() {
        // Each malformed statement prints one syntax error naming the token found, and the
        // statement after it still gives its value.
        assertEquals(List.of("Syntax Error: Expected ), found ..", "7",
                "Syntax Error: Expected an expression, found ..", "5",
                "Syntax Error: Expected ], found ..", "42", "Syntax Error: Expected a list, found ..", "48"),
            Repl.results("(1 + 2.\n3 + 4.\nforall x in [1] : .\n5.\n[a, b.\n6 * 7.\nforall x in .\n6 * 8.\n"));
    }

    @Test
    void loadingAFileIsQuietAndReportsItsErrors() throws Exception {
        // The error in the middle of the file is reported with its file location. The definition
        // before it and the assignment after it still take effect, so lv is 2.
        String out = Repl.load("lq(x) = x + 1.\nerror(\"lq failed\").\nlv = lq(1).\n");
        assertTrue(out.startsWith("FS Exception: file:") && out.contains("lq failed"), out);
        assertEquals(List.of("2"), Repl.results("lv."));
    }
}
