/*
 * Runs the storage and viewer modules against an in-memory server bound at localhost:27017, with a
 * separate driver client used to inspect and plant documents in the FSDatabase database. The tests
 * write instances through the interpreter's builtins, call forget so that later reads rebuild
 * instances from their documents, and then compare the printed results. Each test uses its own
 * collection names and atom prefixes because the interpreter's state is shared. The window test
 * runs only when a display is available.
 */
package unsw.cse.framescript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** FSMongodb and MonogGUI against the in-process server at localhost:27017, where they look. */
class MongoModulesTest {

    /**
     * Shared by every test; created once in the BeforeAll hook and closed in the AfterAll hook.
     */
    static MongoServer server;
    static MongoClient client;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        // Binding fails if another server already holds this port.
        server.bind("localhost", 27017);
        client = new MongoClient("localhost", 27017);
        Fs.results("load_module(\"unsw.cse.framescript.FSMongodb\").\n"
            + "load_module(\"unsw.cse.framescript.MonogGUI\").\n"
            + "mroom ako object.\n");
    }

    @AfterAll
    static void stop() {
        // The client closes before the server, so no connection is still open when the server
        // stops.
        client.close();
        server.shutdownNow();
    }

    static MongoCollection<Document> collection(String name) {
        return client.getDatabase("FSDatabase").getCollection(name);
    }

    /** Lets the next read build the collection's instances anew from their documents, as a new run would. */
    static void forget(String name) {
        // Each stored document's _id, in hex, serves as the id of the instance to drop, so the
        // next read cannot reuse an instance already in memory.
        for (Document d : collection(name).find())
            Instance.instanceRemove(d.getObjectId("_id").toHexString());
    }

    static String id(String atom) {
        // Requires the atom to be bound to an instance; otherwise the cast throws
        // ClassCastException.
        return ((Instance) Atom.intern(atom).value).getId();
    }

    @Test
    void storageBuiltins() {
        assertEquals(List.of("<Instance Frame of mroom>", "true", "true", "3"),
            Fs.results("m1a = new(mroom, name = \"a\", size = 3).\n"
                + "mongo_write_one(m1a, \"M1\").\n"
                + "mongo_write_many([new(mroom, name = \"b\", size = 5), new(mroom, name = \"c\", size = 5)], \"M1\").\n"
                + "collection_count(\"M1\").\n"));
        forget("M1");
        // Traced: size 5 matches b first, then b and c, and all three for the whole collection.
        // The two filters together leave c. After a's size becomes 5 all three match. find_by_id
        // works because the document's _id is the instance id. delete_one leaves 2 and delete_many
        // leaves 0. After the clear, find_by_id gives the null atom, printed as ** Done.
        assertEquals(List.of("\"b\"", "[ \"b\" \"c\" ]", "[ \"a\" \"b\" \"c\" ]", "[ \"c\" ]", "true",
                "[ \"a\" \"b\" \"c\" ]", "\"a\"", "true", "true", "2", "true", "0", "true", "true", "0", "** Done"),
            Fs.results("name of mongo_read_one([\"size\", 5], \"M1\").\n"
                + "forall i in mongo_read_many([\"size\", 5], \"M1\") : name of i.\n"
                + "forall i in mongo_read_collection(\"M1\") : name of i.\n"
                + "forall i in mongo_multi_filter([[\"size\", 5], [\"name\", \"c\"]], \"M1\") : name of i.\n"
                + "mongo_update_one([\"name\", \"a\"], [\"size\", 5], \"M1\").\n"
                + "forall i in mongo_read_many([\"size\", 5], \"M1\") : name of i.\n"
                + "name of find_by_id(\"" + id("m1a") + "\", \"M1\").\n"
                + "\"M1\" in get_collection_names().\n"
                + "delete_one([\"size\", 5], \"M1\").\n"
                + "collection_count(\"M1\").\n"
                + "delete_many([\"size\", 5], \"M1\").\n"
                + "collection_count(\"M1\").\n"
                + "mongo_write_one(m1a, \"M1\").\n"
                + "clear_collection(\"M1\").\n"
                + "collection_count(\"M1\").\n"
                + "find_by_id(\"" + id("m1a") + "\", \"M1\").\n"));
    }

    @Test
    void referencesAndListsReadBackTheSame() {
        Fs.results("m2a = new(mroom, name = \"a\").\n"
            + "m2b = new(mroom, name = \"b\", next = m2a, tags = [m2a, x, \"s\", 2, [3, 4.5]]).\n"
            + "mongo_write_one(m2a, \"M2\").\n"
            + "mongo_write_one(m2b, \"M2\").\n");
        // an instance already stored is referred to, not stored again; parents are stored by name
        assertEquals(2, collection("M2").countDocuments());
        // Builds an ObjectId from the instance id, because the document's _id is that id.
        Document b = collection("M2").find(new Document("_id", new org.bson.types.ObjectId(id("m2b")))).first();
        // A reference is stored as "@" followed by the referred instance's id, not as an embedded
        // document.
        assertEquals("@" + id("m2a"), b.get("next"));
        assertEquals(List.of("mroom"), b.get("parents"));
        forget("M2");
        // subList skips the assignment's printed instance. m2r == m2b is false because, after
        // forget, the read builds a new instance.
        assertEquals(List.of("\"a\"", "[ <Instance Frame of mroom> x \"s\" 2 [ 3 4.5 ] ]", "true", "false", "true", "true"),
            Fs.results("m2r = mongo_read_one([\"name\", \"b\"], \"M2\").\n"
                + "name of next of m2r.\n"
                + "tags of m2r.\n"
                + "head(tags of m2r) == next of m2r.\n"
                + "m2r == m2b.\n"
                + "mongo_write_one(new(mroom, name = \"c\", tags = [m2a, y]), \"M2\").\n"
                + "delete_one([\"name\", \"a\"], \"M2\").\n").subList(1, 7));
        // the deleted document's references are gone from the ones that referred to it
        forget("M2");
        // Deleting a removed it from b's tags and also from c's, leaving only y.
        assertEquals(List.of("\"b\"", "[ x \"s\" 2 [ 3 4.5 ] ]", "[ y ]"),
            Fs.results("m2r = mongo_read_one([\"name\", \"b\"], \"M2\").\n"
                + "name of m2r.\n"
                + "tags of m2r.\n"
                + "tags of mongo_read_one([\"name\", \"c\"], \"M2\").\n").subList(1, 4));
    }

    @Test
    void cyclesMultivaluedSlotsAndDeletedReferences() {
        // a and b refer to each other, so the single write of a also stores b, which gives the
        // count of two.
        Fs.results("mpet ako object with pets: multivalued true.\n"
            + "m5a = new(mpet, name = \"a\").\n"
            + "m5b = new(mpet, name = \"b\", next = m5a).\n"
            + "put(m5a, next, m5b). put(m5a, pets, rex). put(m5a, pets, tom).\n"
            + "mongo_write_one(m5a, \"M5\").\n");
        assertEquals(2, collection("M5").countDocuments());
        forget("M5");
        // The pets come back in reverse order of the puts, and b, which never had pets, gives an
        // empty list.
        assertEquals(List.of("\"a\"", "[ tom rex ]", "[ ]", "true"),
            Fs.results("m5r = mongo_read_one([\"name\", \"a\"], \"M5\").\n"
                + "name of next of next of m5r.\n"
                + "pets of m5r.\n"
                + "pets of next of m5r.\n"
                + "delete_one([\"name\", \"a\"], \"M5\").\n").subList(1, 5));
        // a, written last, is gone from b, which was stored first and refers to it; b keeps its own
        // fields and gets no contains_me slot
        forget("M5");
        List<String> out = Fs.results("m5r = mongo_read_one([\"name\", \"b\"], \"M5\").\n"
            + "name of m5r.\n"
            + "next of m5r == m5a.\n"
            + "contains_me of m5r.\n"
            + "delete_one([\"name\", \"b\"], \"M5\").\n"
            + "collection_count(\"M5\").\n");
        // b no longer refers to the instance m5a once a has been deleted.
        assertEquals(List.of("\"b\"", "false"), out.subList(1, 3));
        assertTrue(out.get(3).startsWith("FS Exception"), out.get(3));
        assertEquals(List.of("true", "0"), out.subList(4, 6));
    }

    @Test
    void aFailedWriteOrReadLeavesNothingBehind() {
        // Output index 2 is the second write of m6x into M6a, which fails. The write into M6b,
        // whose instance refers to m6x, still succeeds, and M6b then holds two documents.
        List<String> out = Fs.results("m6x = new(mroom, name = \"x\").\n"
            + "mongo_write_one(m6x, \"M6a\").\n"
            + "mongo_write_one(m6x, \"M6a\").\n"
            + "mongo_write_one(new(mroom, inside = m6x), \"M6b\").\n"
            + "collection_count(\"M6b\").\n");
        assertTrue(out.get(2).startsWith("FS Exception"), out.get(2));
        assertEquals(List.of("true", "2"), out.subList(3, 5));
        // a document whose parent is not yet a generic frame
        collection("M6c").insertOne(new Document("parents", List.of("m6plant")).append("name", "\"w\""));
        out = Fs.results("mongo_read_one([\"name\", \"w\"], \"M6c\").\nm6plant ako object.\n"
            + "name of mongo_read_one([\"name\", \"w\"], \"M6c\").\n");
        // Once m6plant is defined, the same read succeeds; output index 1 is the ako line.
        assertTrue(out.get(0).startsWith("FS Exception: There is no generic frame"), out.get(0));
        assertEquals("\"w\"", out.get(2));
        // a document referring to one that is not there, read twice
        collection("M6c").insertOne(new Document("parents", List.of("m6plant")).append("name", "\"v\"")
            .append("next", "@" + new org.bson.types.ObjectId().toHexString()));
        // The reference points to a fresh ObjectId with no document behind it. Both reads fail
        // with the same message, so the first failed read left nothing that changes the second.
        out = Fs.results("mongo_read_one([\"name\", \"v\"], \"M6c\").\nmongo_read_one([\"name\", \"v\"], \"M6c\").\n");
        assertTrue(out.get(0).startsWith("FS Exception: This instance has not yet been written"), out.get(0));
        assertEquals(out.get(0), out.get(1));
    }

    @Test
    void filterByListValue() {
        // A list filter matches each document whose tags hold all the given values, in any order,
        // so both a and b match. read_one then gives the first match, and adding name c leaves
        // none.
        assertEquals(List.of("[ \"a\" \"b\" ]", "\"a\"", "[ ]"),
            Fs.results("mongo_write_many([new(mroom, name = \"a\", tags = [red, \"big\"]),"
                + " new(mroom, name = \"b\", tags = [\"big\", red, blue])], \"M3\").\n"
                + "forall i in mongo_read_many([\"tags\", [\"big\", red]], \"M3\") : name of i.\n"
                + "name of mongo_read_one([\"tags\", [red]], \"M3\").\n"
                + "mongo_multi_filter([[\"tags\", [red]], [\"name\", \"c\"]], \"M3\").\n").subList(1, 4));
    }

    @Test
    void viewCollectionOpensAWindow() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        assertEquals(List.of("true", "true"),
            Fs.results("mongo_write_many([new(mroom, name = \"a\"), new(mroom, name = \"b\")], \"M4\").\n"
                + "view_collection(\"M4\").\n"));
        List<String> shown = new ArrayList<>();
        // Swing components are read on the event thread. invokeAndWait blocks until that is done,
        // so shown is complete before the assertion.
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.Frame f : java.awt.Frame.getFrames())
                if (f.isVisible() && f.getTitle().equals("Collection M4")) {
                    // Assumes the window's first content component is a scroll pane whose view is
                    // the collection's JTree.
                    JTree tree = (JTree) ((JScrollPane) ((JFrame) f).getContentPane().getComponent(0))
                        .getViewport().getView();
                    TreeNode root = (TreeNode) tree.getModel().getRoot();
                    for (int i = 0; i < root.getChildCount(); i++)
                        shown.add(root.getChildAt(i).getChildAt(2).toString());
                    // Disposing the window stops it from staying open after the test.
                    f.dispose();
                }
        });
        assertEquals(List.of("name: \"a\"", "name: \"b\""), shown);
    }
}
