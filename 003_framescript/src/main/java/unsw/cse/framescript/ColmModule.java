package unsw.cse.framescript;

public class ColmModule
{
    public static void init() throws FSException
    {
        new Subr("get") {
            public Term apply(Instance self, Term[] args, StackFrame f) throws FSException
            {
                Instance i = check_instance(self, args, 1, f);
                // the slot name may be given as an atom, a string,
                // or a variable whose name is used
                Term nv = args[2].eval(self, f);
                String name_string = null;
                Atom name = null;
                if (nv instanceof Atom) {
                    name = (Atom) nv;
                }
                else if (nv instanceof FSString) {
                    name_string = ((FSString) nv).str;
                    name = Atom.intern(name_string);
                }
                else if (nv instanceof Variable) {
                    name = ((Variable) nv).name;
                }

                if (name == null) return Atom._null;
                
                Slot s = i.findSlot(name);
                if (s == null) return Atom._null;
                return s.value;
            }
        };
        new Subr("nth_char", 2) {
            public Term apply(Instance self, Term[] args, StackFrame f) throws FSException
            {
                FSInteger n = check_integer(self, args, 1, f);
                FSString s =
                    check_string(self, args, 2, f);
                // The single char at index n, which counts from 0, as a new string.
                return new FSString(String.valueOf(s.str.charAt((int) n.iVal)));
            }
        };
        new Subr("str_2_list", 1) {
        	public Term apply (Instance self, Term[] args, StackFrame f) throws FSException
        	{
        		FSString str = check_string(self, args, 1, f);
        		FSList list = new FSList(null);
        		FSString s = new FSString(null);
        		int i = 0;
        		
        		// an empty string gives the empty list
        		if (str.str.isEmpty()) return FSList.nil;
        		// Reads index 0 before the loop; the loop's first pass skips that char, already
        		// stored as the head.
        		s.str = String.valueOf(str.str.charAt(0));
        		list.first = s;
        		for(char c: str.str.toCharArray()) {
        			if (i == 0) {
        				i++;
        			} else {
        				s = new FSString(String.valueOf(c));
        				list = list.append(new FSList(s));
        			}
        		}
        		
        		return list;	
        	}
        };
    }

}
