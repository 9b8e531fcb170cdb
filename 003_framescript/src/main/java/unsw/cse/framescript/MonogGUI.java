package unsw.cse.framescript;

import com.mongodb.client.MongoDatabase;

import javax.swing.JTree;

class MonogGUI extends FSMongodb
{
    public static final String PARAM_EXPAND = "expand";
    public static final String PARAM_SCROLL = "scroll";
    JTree frameTree;
    boolean expand, scroll;
	public MonogGUI() {
	}
	MongoDatabase database = mongo_client.getDatabase("FSDatabase");

	public void DisplayCollection(String CollectionName){
		FrameScript.out.println("Inside");
		
	}
	public static void init() throws FSException {
        MonogGUI gui_inst = new MonogGUI();

        // Df:
		// view_collection(CollectionName)
		new Subr("view_collection", 1) {
            public Term apply(Instance gi, Term[] args, StackFrame rule) throws FSException {
                FSString CollectionName = check_string(gi,args,1, rule);
                gui_inst.DisplayCollection(CollectionName.str);
                return Atom._true;
            }
        };
    }
}
