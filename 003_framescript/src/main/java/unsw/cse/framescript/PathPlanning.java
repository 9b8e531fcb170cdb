package unsw.cse.framescript;

/**
 * Plans room-to-room paths. A search node is the list (room, room it was reached from, cost), as
 * built by CreateExpandedNode. Rooms are identified by the string form of their "name" slot.
 */
public class PathPlanning {	
	Atom border_name = Atom.intern("borders");
	Atom room_name = Atom.intern("name");
	
	// This function expands the unchecked successor nodes and outputs a list of nodes
	// reachable from frontier without being a visited node
	public FSList BranchExpansion(FSList frontier, FSList visited, FSList rooms, Instance target) throws FSException {
		// Returns one node for each neighbour not already in visited, so a neighbour shared by two
		// frontier rooms can appear twice in one level.
		FSList expanded = FSList.nil;						// variable for the final list of expanded nodes reachable from the current frontier
		Instance frontier_room;							// variable for current room in the current frontier
		FSList adjacent_rooms;						// neighbouring rooms of the current frontier room
        FSDouble variable_cost = new FSDouble(0.0);
        FSDouble cost = new FSDouble(0.0);
        FSList node = FSList.nil;
        Term target_name = target.getSlot(room_name);
        Atom variable_slot = Atom.intern("variable_cost");
        
        //Iterates through every room in the frontier, and for each room it finds its neighbouring nodes
        for (FSList i = frontier; i != FSList.nil; i = i.next){	
	        // Each frontier entry is a node, so its first element is the room itself.
	        frontier_room = (Instance) ((FSList) i.first).first;
	        
	        //Only process the branches if the room is not the same as the target
	        //(i.e. no node off the target)
	        if (!frontier_room.getSlot(room_name).toString().equals(target_name.toString())) {
		        Instance neighbour;								// variable for neighbouring instance
		        //Creates a list of neighbouring rooms
		        adjacent_rooms = (FSList) frontier_room.getSlot(border_name);							

		        //Iterates through each of the neighbouring rooms in a frontier room
		        while (adjacent_rooms != FSList.nil) {
			        //Finds the name of the current neighbouring room 
			        Term neighbour_name= ((Instance) adjacent_rooms.first).getSlot(room_name);
			        //Check if the room has already been visited or not
			        if (!Checked(neighbour_name, visited)){
				        //Finds the instance associated with this neighbour
				        neighbour = FindInstance(neighbour_name, rooms);
				        // FindInstance returns a blank Instance when no room has that name; an
				        // empty parents list is how that miss is detected here.
				        if (neighbour.parents == FSList.nil) throw new FSException("Could not find an instance of type "
				            + neighbour_name.toString());
				        //Cost for this branch is found, in an object of its own for this node
				        variable_cost = new FSDouble(((FSNumber)frontier_room.getSlot(variable_slot)).getValue());
				        //Adds the room and it's cost from frontier into the final list as a node
				        node = CreateExpandedNode(frontier_room, neighbour, variable_cost);
				        // The branch cost is read from the frontier room's variable_cost slot, so
				        // it is the cost of leaving that room.
				        expanded = expanded.append(new FSList(node));	
			        }
			        //Moves onto the next neighbouring node
			        adjacent_rooms = adjacent_rooms.next;
		        }
	        }
        }
        // An empty result tells the caller that the search has run out of nodes.
        return expanded;
	}
	
	// this functions goes through all the rooms and extracts the data related to a particular room
	// based on the room name. This room's slot data is returned
	public Instance FindInstance(Term wanted_name, FSList rooms) throws FSException {
		// Linear search by name. The first room with a matching name wins.
		Instance instance;							// variable for instance
		Term instance_name;							// variable for instance name
		// looping through all the rooms 
		while (rooms != FSList.nil){
			// creating an instance for the current room data
			instance = (Instance) rooms.first;
			// storing the valuename in a variable
			instance_name = instance.getSlot(room_name);
			// checking to see if we found the room that we were looking for
			if (instance_name.toString().equals(wanted_name.toString())){
				// returning the after finding the room in our list of rooms
				return instance;
			}
			// checking the next rooms
			rooms = rooms.next;
		}
		// returns an empty instance in case of not finding a room with the provided name
		return new Instance();
	}
	
	// checking to see whether a node is already checked.
	public boolean Checked(Term checked_name, FSList visited) throws FSException{
		// looping through the entire visited room
		while (visited != FSList.nil){
			// creating instance for the visited room
			Instance the_visit = (Instance)((FSList)visited.first).first;
			// storing the value of valuename in current_name
			Term current_name=the_visit.getSlot(room_name);
			// checking to see if we find a room with the same name
			if (current_name.toString().equals(checked_name.toString())){
				// Matching is by the name's string form, not by object identity.
				return true;
			}
			// going to the next room
			visited = visited.next;
		}
		// returning false as no match is found
		return false;
	}

	// checking to see if we have reached out destination
	public boolean DestinationReached(Instance current_room, Instance destination) throws FSException{
		// getting the slot data for the instance called valuename, which returns the name of the room
		Atom valuename = Atom.intern("name");
		// checking to see if the name of the destination and current room have the same name
		if(destination.getSlot(valuename).toString().equals(current_room.getSlot(valuename).toString())){
			// Rooms count as the same when their names print the same.
			return true;
		} else {
			// return false if the condition was not met
			return false;
		}
	}
	
	// Creating an expanded node
	public FSList CreateExpandedNode(Instance current_room, Instance neighbour_room, FSDouble variable_cost) throws FSException{
		// formatting the list entry
		FSList node = new FSList(current_room).append(new FSList(variable_cost));
		// Example: source A reaching neighbour B at cost 2.0 gives (B, A, 2.0).
		return new FSList(neighbour_room, node);
	}
	
	// Creating a path that the program follows later to output the result
	public FSList CreatePath(FSList visited, FSList node) throws FSException{
		// getting the neighbouring room data
		Instance neighbour_room = (Instance) node.get(1);
		// getting the data of the current room
		Instance current_room = (Instance) node.get(0);
		// storing the slot value of the current room
		Term current = current_room.getSlot(room_name);
		// forming a list for the path data
		FSList path = new FSList(current_room);
		// forming the neighbouring room term
		Term neighbour = neighbour_room.getSlot(room_name);
		
		// the total starts from a copy of the node's cost, so the node keeps its own
		FSDouble total_cost = new FSDouble(((FSDouble)node.get(2)).dVal);
		// Walks back through visited from the reached room to the source, adding up each step's
		// cost. The walk ends at the start node, whose room and predecessor are the same term.
		FSDouble node_cost;
		
		FSList node_expansion;
		
		// continuing the while loop until we reach the starting node
		while (neighbour != current){
			// iterating through all the visited nodes
			for (FSList j = visited; j != FSList.nil;j = j.next){
				// creating an instance for the visited names
				node_expansion = (FSList) j.first;
				Instance node_room = (Instance)((FSList) j.first).first;
				String word = node_room.getSlot(room_name).toString();

				// going in the reverse direction from the target to source
				if(word.equals(neighbour_room.getSlot(room_name).toString())){
					// The visited entry for the predecessor becomes the next step, so the path is
					// collected from target back to source.
					current_room = node_room;
					path = path.append(new FSList(current_room));
					neighbour_room = (Instance) node_expansion.get(1);
					neighbour= neighbour_room.getSlot(room_name);
					current= current_room.getSlot(room_name);
					node_cost = (FSDouble)node_expansion.get(2);
					total_cost.dVal = total_cost.dVal + node_cost.dVal;
					break;
				} 
			}
		}
		
		// reversing the formatting for returning it as the correct path
		FSList reversal = path.append(new FSList(total_cost));
		FSList path_solution = FSList.nil;
		for (int i = reversal.size() - 1; i>=0; i--){
			path_solution = path_solution.append(new FSList(reversal.get(i)));

		}
		return path_solution;
	}
	
	// extracting the best path in comparison to all the other paths 
	public FSList BestPath(FSList path_solutions){ 
		// an unreachable target leaves no paths, which gives the empty list
		if (path_solutions == FSList.nil) return FSList.nil;
		// taking the first result from the list
		FSList path = (FSList) path_solutions.first;
	
		// finding the total cost for the rest of the paths and comparing them with the first node cost
		FSDouble total_cost = (FSDouble) path.first;
		// Keeps the cheapest path. Strict < means the earliest path wins a tie.
		FSDouble current_cost = (FSDouble) path.first;
		FSList path_little = path_solutions.next;
		while (path_little != FSList.nil){
			// finding the cost of the current node
			current_cost = (FSDouble) ((FSList) path_little.first).first;
			// finding if the cost of the current node is smaller than the first node
			if (current_cost.dVal < total_cost.dVal){
				// updating the value of the cost as well as the path
				total_cost = current_cost;
				path = (FSList) path_little.first;
			}
			// moving to the next path
			path_little = path_little.next;
		}	
		// Drops the leading cost so that only the rooms are returned.
		return path.without(path.first);
	}
		
	public static void init() throws FSException {
		/**
		 *	Calculate the best paths between two rooms
		 * 
		 * 	Uses a tree search algorithm specifically designed for path planning. 
		 * 	
		 *	@param source
		 *                    source location in a grided map
		 *	@param target
		 *                    targeted location in the map
		 *	@param rooms
		 *                    list of rooms in the map
		 *  Each room has following attributes
		 *  --> borders
		 *   		represents the adjacent neighbours of the
		 *   		current node
		 * 
		 *  --> name
		 *   		name of the room which is unique
		 *   --> variable_cost
		 *   		cost of moving from that room to a neighbour
		 *    		is known as variable cost
		 * 
		 *	@return path
		 *                    the cheapest path found, as a list of rooms
		 *                    from the source to the target */
		new Subr("room_path_plan", 3) {
			// Script arguments are numbered from 1: source room, target room, room list.
			public Term apply(Instance env, Term args[], StackFrame caller)
			throws FSException {
				// declare the objects and classes required for the search
				PathPlanning path_finding = new PathPlanning();
				// declaring instance variables
				Instance source = check_instance(env, args, 1, caller);
				Instance target = check_instance(env, args, 2, caller);
				// loading all the rooms
				FSList rooms = check_list(env, args, 3, caller);
				
				// initializing variables to be used
				FSList path_solutions = FSList.nil;							// the solutions subset
				FSList frontier;											// the frontier subset
				FSList visited;												// the visited subset
				FSList expanded;											// the expanded subset
				
				// the starting node is the source room with a cost of 0
				FSDouble intial_cost = new FSDouble(0.0);
				// The start node names the source as its own predecessor. CreatePath relies on
				// this to stop.
				FSList intial_node= path_finding.CreateExpandedNode(source,source,intial_cost);
				frontier = new FSList(intial_node);
				visited = new FSList(intial_node);
				expanded =FSList.nil;
				
				// if the source is already the destination then we don't need to look any further and
				// we can just return the source room
				if (path_finding.DestinationReached(source,target)){
					// A source that is already the target gives a one-room path.
					return new FSList(source);
				}
				
				expanded = path_finding.BranchExpansion(new FSList(intial_node),visited,rooms, target);
				// Breadth-first by levels. Every node that reaches the target becomes a full path.
				// The other nodes are added to visited so later levels skip their rooms.
				while (expanded.size() >0){
					FSList remaining = expanded;
					while (remaining != FSList.nil){
						FSList actual_node = (FSList) remaining.first;
						Instance actual_room= (Instance) actual_node.first;
						if (path_finding.DestinationReached(actual_room,target)) {
							// Target nodes are not added to visited, so the target can be reached
							// again by other routes. Each route gives its own path.
							path_solutions = path_solutions.append(new FSList(
							    path_finding.CreatePath(visited, actual_node)));
						} else {
							visited= visited.append(new FSList(actual_node));
						}
						remaining = remaining.next;
					}
					// the expanded nodes become the next frontier
					expanded = path_finding.BranchExpansion(expanded,visited, rooms, target);
				}

				// choosing the best path out of all the possible paths
				return path_finding.BestPath(path_solutions);
				
			}
		};
	}
}
