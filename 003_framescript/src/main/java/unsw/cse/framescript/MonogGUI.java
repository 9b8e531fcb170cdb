/*
 * Adds a frame-script subroutine, view_collection, that reads every document of a named collection
 * in the FSDatabase database. It shows them in a Swing tree window, one node per document labelled
 * by its _id, with one child per field. The database handle comes from the mongo_client inherited
 * from FSMongodb. All reading happens on the caller's thread; only creating the window is deferred
 * to the Swing event thread.
 */
package unsw.cse.framescript;

import com.mongodb.MongoException;
import com.mongodb.client.MongoDatabase;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.bson.Document;

class MonogGUI extends FSMongodb
{
    public static final String PARAM_EXPAND = "expand";
    public static final String PARAM_SCROLL = "scroll";
    JTree frameTree;
    boolean expand, scroll;
	public MonogGUI() {
	}
	/**
	 * Resolved when the object is constructed, from the inherited client.
	 */
	MongoDatabase database = mongo_client.getDatabase("FSDatabase");

	// Opens a window with the collection's documents in frameTree: one node per document, named by
	// its _id, with its fields beneath.
	public void DisplayCollection(String CollectionName) throws FSException {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(CollectionName);
		try {
			// The whole collection is read before any window work, so a Mongo error throws
			// FSException and no window opens.
			for (Document doc : database.getCollection(CollectionName).find()) {
				DefaultMutableTreeNode doc_node = new DefaultMutableTreeNode(doc.get("_id"));
				for (String field : doc.keySet())
					doc_node.add(new DefaultMutableTreeNode(field + ": " + doc.get(field)));
				root.add(doc_node);
			}
		} catch (MongoException me) {
			throw new FSException("Caught mongo exception when trying to access the collection " + me);
		}
		// frameTree keeps only the most recently built tree.
		JTree tree = frameTree = new JTree(root);
		SwingUtilities.invokeLater(() -> {
			JFrame window = new JFrame("Collection " + CollectionName);
			window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			window.getContentPane().add(new JScrollPane(tree));
			window.setSize(400, 300);
			window.setVisible(true);
		});
	}
	public static void init() throws FSException {
        // A single instance is shared by every later call of view_collection.
        MonogGUI gui_inst = new MonogGUI();

        // Df:
		// view_collection(CollectionName)
		new Subr("view_collection", 1) {
            public Term apply(Instance gi, Term[] args, StackFrame rule) throws FSException {
                FSString CollectionName = check_string(gi,args,1, rule);
                gui_inst.DisplayCollection(CollectionName.str);
                // Returns true as soon as the window is queued, before it appears.
                return Atom._true;
            }
        };
    }
}
