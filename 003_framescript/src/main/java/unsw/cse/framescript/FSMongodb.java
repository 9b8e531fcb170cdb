/*
 * Converts FrameScript instance frames to and from MongoDB documents, and registers script
 * functions that read, write, filter, update, delete and count documents in the "FSDatabase"
 * database. Writing goes through Inst2Doc, which turns each slot into a field, stores any
 * referenced instance that is not stored yet before the referring document, and then records the
 * back-reference in the referenced document's "contains_me" array through UpdateContainsMe.
 * Reading goes through Doc2Inst, which rebuilds the parents with CreateParents and decodes each
 * field, following "@" references by id. The `writing` map is shared across nested Inst2Doc calls
 * so that a cycle of references ends. The delete functions read "contains_me" to clear references
 * held by other documents before removing a document.
 */
package unsw.cse.framescript;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/*
 * FSMongodb is a class created in the FSDatabase to make a connection and access the Mongod database
 */
public class FSMongodb 
{

    /**
     * Left null if the constructor catches a MongoException; init calls getDatabase on it straight
     * after construction.
     */
    public MongoClient mongo_client;
    private class NullClass
    {
        public NullClass()
        {

        }
    }

    /**
     * A MongoException raised while building the client is printed to FrameScript.out and not
     * rethrown, so construction itself does not fail on one.
     */
    public FSMongodb () {
        try
        {
            mongo_client = new MongoClient("localhost", 27017);
        }
        catch (MongoException me)
        {
            FrameScript.out.println("Exception occurred while trying to access the database" + me);
        }
    }

    /** the documents whose Inst2Doc is under way, by id, so that a cycle of references ends */
    private Map<String, Document> writing = new HashMap<>();

    /*
     * Inst2Doc takes an instance frame and writes it into the database collection as a document
     * @param - instance: FrameScript Instance frame
     * @param collection: Mongo Collection Type type of database where the instance to be written into document
     */
    private Document Inst2Doc (Instance instance, MongoCollection<Document> collection)
                   throws FSException 
    {
        // Fields are appended in order: _id, then parents, then one field per slot, and
        // "contains_me" may be added later by a nested write. getId must give a 24-digit hex
        // string, because new ObjectId rejects any other text.
        Document doc = new Document();
        // The instance frame's ID is used as the document ID
        doc.append("_id", new ObjectId(instance.getId()));
        // The document is registered before any slot is converted. A nested Inst2Doc that comes
        // back to this id then writes only "@" plus the id instead of recursing forever. Example:
        // A refers to B and B refers to A. B is inserted holding "@A", and B's id is added to A's
        // pending document. A is then inserted holding "@B", and A's id is added to B's stored
        // contains_me with $addToSet.
        writing.put(instance.getId(), doc);
        try
        {
            // Parents are stored by their name. CreateParents later looks each one up again by that
            // name with genericLookup, so a parent must exist as a generic under the same name when
            // the document is read back.
            FSList parents = instance.parents;
            // Parent names in list order; Doc2Inst adds them back in this same order.
            List<String> parent_ids = new ArrayList<>();
            // FSList.nil ends every list, and the loops test for it by identity.
            while(parents != FSList.nil)
            {
                parent_ids.add(Utils.getName(parents.first).toString());
                parents = parents.next;
            }
            // Ids of the instances this document refers to. It is filled here for direct instance
            // slots and inside FSList2MongoList for instances in lists, and after the insert each
            // listed document gets this one's id in its contains_me.
            List<String> contains_me = new ArrayList<>();
            doc.append("parents", parent_ids);
            // Add each slot field into the new document
            FSList slots = instance.getSlotNames();
            while(slots != FSList.nil)
            {
                // Slot names are held as Atoms, and the cast depends on that; the Atom's text
                // becomes the field name.
                Atom slot_name = (Atom) slots.first;
                Term slot = instance.getSlot(slot_name);
                // The instanceof chain picks the stored form. Any term type without a branch
                // aborts the whole write with an FSException.
                if(slot instanceof FSList) 
                {
                    // If it is a list then it is converted from a FSList to a Mongo List using a predefined method
                    doc.append(slot_name.toString(), FSList2MongoList((FSList) slot, contains_me, collection));
                }
                else if(slot instanceof FSDouble) 
                {
                    // Stored as a BSON double, which Doc2Inst reads back as an FSDouble.
                    doc.append(slot_name.toString(), ((FSDouble) slot).dVal);
                }
                else if(slot instanceof FSInteger) 
                {
                    // Doc2Inst accepts both Integer and Long here, so either width read back from
                    // the store becomes an FSInteger.
                    doc.append(slot_name.toString(), ((FSInteger) slot).iVal);
                }
                else if(slot instanceof FSString) 
                {
                    // On reading, a stored string becomes an FSString again only if its first
                    // character is '"', with the first and last characters dropped. The string
                    // form written here therefore decides what kind of term comes back.
                    doc.append(slot_name.toString(), ((FSString) slot).toString());
                }
                else if(slot instanceof Instance) 
                {
                    String instanceID = ((Instance) slot).getId();
                    // An instance without an id cannot be given an ObjectId or an "@" reference,
                    // so the write stops.
                    if(instanceID == null) 
                    {
                        throw new FSException("The instance frame was not created properly");
                    }
                    else 
                    {
                        // An _id filter should match at most one document; more than one stops the
                        // write before anything is inserted.
                        if(collection.count(new BasicDBObject("_id", new ObjectId(instanceID))) > 1) 
                        {
                            throw new FSException("There are multiple documents with that ID in the database. Please check the db");
                        }
                        // Find the corresponding document with the ID and if there is no document then create it using Inst2Doc recursively
                        MongoCursor<Document> temp = collection.find(new BasicDBObject("_id", new ObjectId(instanceID))).iterator();
                        // A referenced instance that is not stored yet is written first, through a
                        // recursive Inst2Doc, and its own insertOne runs before this document's
                        // insertOne. A chain A -> B -> C is therefore inserted as C, then B, then A.
                        // An instance still being written further up a cycle is only referred to.
                        if(!temp.hasNext() && !writing.containsKey(instanceID)) 
                        {
                            // The recursive call inserts the referenced document before this one,
                            // so the "@" reference below always points at a document that is
                            // already stored.
                            Document child = Inst2Doc((Instance) slot, collection);
                            // The child's _id was built from its instance id, so this gives the
                            // same hex string as instanceID.
                            String tmpID = child.get("_id").toString();
                            doc.append(slot_name.toString(), "@" + tmpID);
                        }
                        else 
                        {
                            // The document is already stored or is pending further up a cycle, so
                            // only the reference is written.
                            doc.append(slot_name.toString(), "@" + instanceID);
                        }
                        // Recorded whether or not the referenced instance was written just now, so
                        // every referenced document learns about this container.
                        contains_me.add(instanceID);
                    }
                }
                else if(slot instanceof Atom) 
                {
                    // Stored as plain text. On reading, text that starts with neither '"' nor '@'
                    // becomes an Atom again.
                    doc.append(slot_name.toString(), ((Atom) slot).toString());
                }
                else if(slot == null) 
                {
                    // A null slot is kept as a BSON null field, and Doc2Inst turns it back into a
                    // null slot value.
                    doc.append(slot_name.toString(), null);
                }
                else 
                {
                    // Documents already inserted by nested Inst2Doc calls stay in the collection.
                    // This document is not inserted, and the finally block still clears its
                    // pending entry.
                    throw new FSException("Could not determine the variable type when creating the document " + 
                                           slot.getClass().getName());
                }
                slots = slots.next;
            }
            // Write the instance frame to the database
            collection.insertOne(doc);
            // Back-references are written only after the insert. $addToSet on a stored container
            // needs this document's id to be final, and a pending container takes the id in
            // memory.
            if(contains_me.size() > 0)
            {
                // doc.get("_id").toString() gives the ObjectId's 24-digit hex form, the same form
                // that later appears in "@" references.
                UpdateContainsMe(contains_me, doc.get("_id").toString(), collection);
            }
            // Callers that recurse read the returned document's _id to build their reference.
            return doc;
        }
        finally
        {
            // Runs on success and on any exception, so a failed write never leaves its id marked
            // as pending for later writes.
            writing.remove(instance.getId());
        }
    }


    /**
     * Adds doc_id to the contains_me array of each listed document. $addToSet keeps that array
     * free of duplicates even if the same container is listed twice. A listed document still
     * being written further up a cycle is not stored yet, so doc_id goes into it before its insertOne.
     */
    private void UpdateContainsMe(List<String> cme, String doc_id, MongoCollection<Document> collection)
    {
        for (String id: cme)
        {
            // A pending container has not been inserted yet, so an update by id would match
            // nothing. Its in-memory document is changed instead and is stored by its own
            // insertOne.
            Document pending = writing.get(id);
            if (pending != null)
            {
                if (!pending.containsKey("contains_me"))
                {
                    // The array is created only when the first reference arrives, so documents
                    // that nobody refers to have no contains_me field.
                    pending.append("contains_me", new ArrayList<String>());
                }
                List<String> containers = (List<String>) pending.get("contains_me");
                // The same duplicate check that $addToSet makes on the stored path.
                if (!containers.contains(doc_id))
                {
                    containers.add(doc_id);
                }
            }
            else
            {
                // updateOne does not insert, so an id with no stored document matches nothing and
                // changes nothing.
                collection.updateOne(new BasicDBObject("_id", new ObjectId(id)), new Document("$addToSet", new Document("contains_me", doc_id)));
            }
        }
    }

    /**
     * For each document that holds a reference to deleted_id, every list field loses all copies of
     * that reference, and every string field holding it is overwritten with "NULL FIELD VALUE".
     * Each changed field is written back with its own $set. A container already deleted is passed over.
     */
    private void RemoveInstancesOfDeleted(List<String> contains_me, String deleted_id, MongoCollection<Document> collection)
            throws FSException
    {
        // The same "@"-prefixed form that Inst2Doc and FSList2MongoList write for instance
        // references.
        String reference = "@" + deleted_id;
        for (String container_id: contains_me)
        {
            // The container is read fresh from the collection, so changes made by earlier passes
            // of this loop, or by an earlier delete, are seen.
            Document container = FindDocID(container_id, collection);
            if (container == null)
            {
                continue;
            }
            // Every key is checked, including _id, parents and contains_me. contains_me holds bare
            // ids without "@", so it never matches the reference.
            for (String doc_field: container.keySet())
            {
                Object field_val = container.get(doc_field);
                // The list compared here holds the stored forms, so an instance is its "@" reference
                if (field_val instanceof List<?>)
                {
                    // Only the top-level elements of a list field are compared with the reference.
                    List tmp = (List) field_val;
                    if (tmp.contains(reference))
                    {
                        // Keep removing it until it does not exist in the list
                        while (tmp.remove(reference)){}
                        // $set replaces the whole array with the pruned copy, so the stored list
                        // keeps its other elements in order.
                        collection.updateOne(new BasicDBObject("_id", new ObjectId(container.get("_id").toString())),
                                new Document("$set", new Document(doc_field, tmp)));
                    }
                }
                else if (reference.equals(field_val))
                {
                    // On reading, this marker starts with neither '"' nor '@', so Doc2Inst turns
                    // it into an Atom whose name is NULL FIELD VALUE.
                    collection.updateOne(new BasicDBObject("_id", new ObjectId(container.get("_id").toString())),
                            new Document("$set", new Document(doc_field, "NULL FIELD VALUE")));
                }
            }
        }
    }
    
    /* Doc2Inst takes a newly read in document from the database and makes an instance frame object with it
     * @param document: Mongo Document format to convert the database document into an instance
     * @param collection: Mongo Collection type to passed through to methods called by Doc2Inst, filled with the document
     */
    private Instance Doc2Inst (Document document, MongoCollection<Document> collection)
                   throws FSException 
    {
        // FindDocID returns null when an "@" reference names a document that is not stored, and
        // that case ends here with an FSException.
        String id = (document == null) ? null : document.get("_id").toString();
        if(id == null) 
        {
            throw new FSException("This instance has not yet been written as a document to the database");
        }
        // instanceLookup is reached through this throwaway instance, which is removed again at
        // once, so loading a document leaves no extra instance behind.
        Instance gFrame = new Instance();
        // The throwaway instance's own id, kept so that exactly that instance can be removed
        // again.
        String tmp_holder = gFrame.getId();
        Instance lookup = gFrame.instanceLookup(id);
        gFrame.instanceRemove(tmp_holder);
        // An instance already in memory with this id is returned unchanged, and the document's
        // fields are not applied to it again.
        if(lookup != null) 
        {
            return lookup;
        }
        // CreateParents builds the instance with the stored id and attaches its parents before any
        // slot is filled. If a parent generic is missing it throws, and no slot is read.
        Instance inst_frame = CreateParents((List<Object>) document.get("parents"), id);
        try
        {
            Set<String> doc_keys = document.keySet();
            // Fields are visited in document order: _id and parents come first, then the slots in
            // the order Inst2Doc appended them.
            Iterator<String> key_iter = doc_keys.iterator();
            while(key_iter.hasNext()) 
            {
                String tmp_key = key_iter.next();
                // _id and parents are handled by CreateParents, and contains_me is the storage's own
                // record of the documents that refer to this one, so they are not copied into slots.
                if(tmp_key.equals("parents") || tmp_key.equals("_id") || tmp_key.equals("contains_me"))
                {   
                    continue;
                }
                // The field name is interned so that the slot key is the same Atom the rest of the
                // program uses for that name.
                Atom key = Atom.intern(tmp_key);
                Object field_value = document.get(tmp_key);
                // if the field_value is a string, then it will either be a normal string, an Atom, or an instance frame
                if(field_value instanceof String) 
                {   
                    String string = (String) field_value;
                    // The first character chooses the kind of term: '"' marks an FSString, '@'
                    // marks a reference, and any other character marks an Atom.
                    if(string.charAt(0) == '"') 
                    {
                        // Example: the stored text "abc" wrapped in double quotes loses its first
                        // and last characters and becomes the FSString abc.
                        FSString finalize = new FSString(string.substring(1, string.length() - 1));
                        inst_frame.putSlot(key, finalize);
                    }
                    else if(string.charAt(0) == '@') 
                    {
                        // The text after '@' is the referenced document's id. Doc2Inst either
                        // loads it or returns the instance already in memory, and that instance
                        // becomes the slot value.
                        Document other_frame = FindDocID(string.substring(1), collection);
                        Instance new_frame = Doc2Inst(other_frame, collection);
                        inst_frame.putSlot(key, new_frame);
                    }
                    else 
                    {
                        // Example: the stored text red becomes the interned Atom red.
                        Atom atom = Atom.intern(string);
                        inst_frame.putSlot(key, atom);
                    }
                }
                // Integer and Long values both become FSInteger
                else if(field_value instanceof Integer) 
                {
                    // Integer covers 32-bit numbers in the store; the Long branch below covers
                    // 64-bit numbers, which FSList2MongoList writes for list elements.
                    FSInteger i_value = new FSInteger((Integer)field_value);
                    inst_frame.putSlot(key, i_value);
                }
                else if(field_value instanceof Double) 
                {
                    // BSON doubles come back as Double and become FSDouble.
                    FSDouble d_value = new FSDouble((Double) field_value);
                    inst_frame.putSlot(key, d_value);
                }
                else if(field_value instanceof Long) 
                {
                    FSInteger i_value = new FSInteger((Long) field_value);
                    inst_frame.putSlot(key, i_value);
                }
                else if(field_value instanceof List<?>) 
                {
                    // MongoObj2Term converts the whole list to one FSList, which becomes the slot value
                    // as it is (putSlot would add it to a multivalued slot as one more value)
                    inst_frame.slots.put(key, new Slot(key, MongoObj2Term(field_value, collection)));
                }
                else if (field_value == null)
                {
                    // A BSON null field becomes a null slot value, which mirrors how Inst2Doc
                    // writes a null slot.
                    inst_frame.putSlot(key, null);
                }
                else 
                {
                    // Any other BSON value type, such as a boolean or an embedded document, makes
                    // the read fail and triggers the cleanup below.
                    throw new FSException("Could not determine the type when going from Doc to Instance");
                }
            }
        }
        catch (FSException e)
        {
            // a read that fails part way leaves no half-built instance for a later read to find
            inst_frame.instanceRemove(id);
            // Only FSException is caught here, so other runtime exceptions pass through without
            // removing the instance.
            throw e;
        }
        return inst_frame;
    }
    
    /*Create Parents is a helper function for Doc2Inst that creates a local generic and then looks up each parent generic
    * @param parents: List<Object> List of the parent IDs found under the instance document/frame
    * @param id: STRING the id of the instance frame
    * */
    private Instance CreateParents(List<Object> parents, String id)
            throws FSException
    { 
        // set the doc_parents list equal to an iterator for traversal
        // create a local generic to work with and build up parents
        Iterator<Object> parent_itr = parents.iterator();
        // The instance gets the stored id, so later "@" lookups for the same id can find it.
        Instance local_inst = new Instance(id);
        // A Generic made only so that genericLookup can be called on it.
        Generic local_gen = new Generic(Atom.intern("local_gen"));

        while(parent_itr.hasNext())
        {
            // go through the parents of the instance and keep looking till there are none left
            String parent_name = (String) parent_itr.next();
            // local_gen now holds the parent found, and the next lookup is made through that
            // parent.
            local_gen = local_gen.genericLookup(parent_name);
            if(local_gen != null)
            {
                // Parents are added in stored order, the same order Inst2Doc read from
                // instance.parents.
                local_inst.addParent(local_gen);
            }
            else
            {
                // The half-built instance is removed before throwing, so a failed read leaves
                // nothing registered under this id.
                local_inst.instanceRemove(id);
                throw new FSException("There is no generic frame of that type " + parent_name);
            }
        }
        // once the parents are added, remove the local generic
        local_gen.genericRemove("local_gen");
        return local_inst;
    }

    // FSList2MongoList takes the FSList slot and converts it to a Mongo database documentation list & returns it
    private List<Object> FSList2MongoList(FSList ls, List<String> contains_me, MongoCollection<Document> collection)
                         throws FSException 
    {
        // Elements keep their FSList order, and each one is converted with the same encoding that
        // Inst2Doc uses for single slot values.
        List<Object> return_val = new ArrayList<Object>();

        while(ls != FSList.nil) 
        {
            // The if-chain converts the first element of each list of the FSList to a Object and then adds it the list
            if(ls.first instanceof FSDouble) 
            {
                // Stored as a BSON double; MongoList2FSList reads it back as an FSDouble.
                return_val.add(Double.valueOf(((FSDouble) ls.first).dVal));
            }
            else if(ls.first instanceof FSInteger) 
            {
                // Integers in lists are boxed as Long and stored as 64-bit values, which
                // MongoList2FSList reads back through its Long branch.
                return_val.add(Long.valueOf(((FSInteger) ls.first).iVal));
            }
            else if(ls.first instanceof FSString) 
            {
                // The same string form as a single FSString slot, so the same leading-'"' rule
                // applies on reading.
                return_val.add(((FSString) ls.first).toString());
            }
            // If the list element is still a list then it recursively calls this method again until it is created and then added
            else if(ls.first instanceof FSList) 
            {
                // A nested FSList stays nested as a list inside the list rather than being
                // flattened into it.
                return_val.add(FSList2MongoList((FSList) ls.first, contains_me, collection));
            }
            // If the list element is an instance not yet in the collection then it is created
            // in the database using Inst2Doc
            else if(ls.first instanceof Instance) 
            {
                Instance inst_element = (Instance) ls.first;
                // The instance is written only when it is neither stored nor pending further up
                // the current write; otherwise only its reference is added.
                if(FindDocID(inst_element.getId(), collection) == null && !writing.containsKey(inst_element.getId())) 
                {
                    // The nested insert runs before the enclosing document's insert, just as it
                    // does for a direct instance slot.
                    Document child = Inst2Doc(inst_element, collection);
                    String tmpID = child.get("_id").toString();
                    return_val.add("@" + tmpID);
                }
                else 
                {
                    return_val.add("@" + inst_element.getId());
                }
                // Recorded through the shared contains_me list, so the enclosing Inst2Doc adds its
                // own id to this instance's contains_me after inserting.
                contains_me.add(inst_element.getId());
            }
            else if(ls.first instanceof Atom) 
            {
                // Stored as plain text, which is read back as an Atom.
                return_val.add(((Atom) ls.first).toString());
            }
            else if (ls.first == null)
            {
                // A null element keeps its place in the list, so the list length and positions
                // survive the round trip.
                return_val.add(null);
            }
            else 
            {
                // Any other element type aborts the whole Inst2Doc that called this method.
                throw new FSException("Could not determine the variable type for creating object list");
            }
            ls = ls.next;
        }
        
        return return_val;
    }
    
    /*
     * @param List<Object> slot: the list that will be converted to a List of type frameScript type FSList
     * @params collection: the collection which is passed through to any read out methods called
     */
    private FSList MongoList2FSList(List<Object> slot, MongoCollection<Document> collection)
                   throws FSException
    { 
        // Built by appending a one-element FSList for each stored element, with slot_list
        // reassigned to what append returns, so the stored order is kept. Example: the quoted text
        // a, 3 as a Long and the text b give the FSString a, the FSInteger 3 and the Atom b.
        FSList slot_list = FSList.nil;
        for(Object elem: slot) 
        {   
            if(elem instanceof String) 
            {
                String string = (String) elem;
                // The same first-character rule as Doc2Inst: '"' gives an FSString, '@' gives a
                // referenced instance, and anything else gives an Atom.
                if(string.charAt(0) == '"') 
                {
                    FSList to_append = new FSList(new FSString(string.substring(1, string.length() - 1)));
                    slot_list = slot_list.append(to_append);
                }
                else if(string.charAt(0) == '@') 
                {   
                    Document other_frame = FindDocID(string.substring(1), collection);
                    // The referenced document is loaded, or the instance already in memory is
                    // reused, and that instance becomes one element of the list.
                    FSList append_elem = new FSList(Doc2Inst(other_frame, collection));
                    slot_list = slot_list.append(append_elem);
                }
                else 
                {
                    FSList to_append = new FSList(Atom.intern(string));
                    slot_list = slot_list.append(to_append);
                }
            }
            else if(elem instanceof Integer) 
            {
                // 32-bit and 64-bit stored integers both become FSInteger.
                FSList to_append = new FSList(new FSInteger((Integer)elem));
                slot_list = slot_list.append(to_append);
            }
            else if(elem instanceof Long) 
            {
                FSList to_append = new FSList(new FSInteger((Long) elem));
                slot_list = slot_list.append(to_append);
            }
            else if(elem instanceof Double) 
            {
                FSList to_append = new FSList(new FSDouble((Double) elem));
                slot_list = slot_list.append(to_append);
            }
            else if(elem instanceof List<?>) 
            {
                // The nested list is wrapped as a single element, so it stays one element instead
                // of being spliced into the outer list.
                FSList to_append = new FSList(MongoList2FSList((List<Object>) elem, collection));
                slot_list = slot_list.append(to_append);
            }
            else if(elem == null)
            {
                // A stored null stays as a null element in the list.
                slot_list = slot_list.append(new FSList(null));
            }
            else 
            {
                throw new FSException("Could not determine object type goinf from List to FSList");
            }

        }
       return slot_list;
    }
    //Helper function for Doc2Inst that converts a single Mongo value to a term
    private Term MongoObj2Term(Object mongoObj, MongoCollection<Document> collection)
            throws FSException 
    {
        // Turns one stored value into a term with the same rules as Doc2Inst. Doc2Inst calls it
        // only for list fields, and these go to MongoList2FSList.
        if(mongoObj instanceof String) 
        {
            String str_elem = (String) mongoObj;
            if(str_elem.charAt(0) == '"') 
            {
               // The first and last characters are the quotes added when the string was written.
               return new FSString(str_elem.substring(1, str_elem.length() - 1));
            }
            else if(str_elem.charAt(0) == '@') 
            {
                Document other_frame = FindDocID(str_elem.substring(1), collection);
                // A reference becomes the loaded instance itself, not a copy of its fields.
                return Doc2Inst(other_frame, collection);
            }
            else 
            {
                return Atom.intern(str_elem);
            }
        }
        else if(mongoObj instanceof Integer)
        {
            return new FSInteger((Integer) mongoObj);
        }
        else if(mongoObj instanceof Long)
        {
            return new FSInteger((Long) mongoObj);
        }
        else if(mongoObj instanceof Double) 
        {
            return new FSDouble((Double) mongoObj);
        }
        else if(mongoObj instanceof List<?>)
        {
            return MongoList2FSList((List<Object>) mongoObj, collection);
        }
        else if(mongoObj == null) 
        {
            // A null value stays null, so a stored null becomes a null term.
            return null;
        }
        else 
        {
            throw new FSException("Could not determine object type going from List to FSList");
        }
    }
    //FindDocID is a helper function that returns (if found) the document with that ID in the database
    private Document FindDocID(String id, MongoCollection<Document> collection)
            throws FSException 
    {
        // first() gives null when no document has this _id. The id must be 24 hex digits, or new
        // ObjectId rejects it.
        return collection.find(new BasicDBObject("_id", new ObjectId(id))).first();
    }
    // Helper function that converts a FSList of terms (single values or nested lists) to a list of Objects
    public List<Object> FSList2STDList(FSList to_conv)
                        throws FSException
    {
        // Turns script values into plain Java values for building Mongo filters and updates.
        // Example: the FSInteger 3 and the Atom red become the Long 3 and the string red.
        List<Object> return_list = new ArrayList<>();
        FSList conv_traversal = to_conv;
        while(conv_traversal != FSList.nil) 
        {
            // Frames are rejected before any other check, so filters and update values can never
            // hold instances.
            if(conv_traversal.first instanceof Frame) 
            {
                throw new FSException("Cannot convert Frame to Object");
            }
            if(conv_traversal.first instanceof FSString) 
            {
                // Uses the same string form that Inst2Doc stores, so an equality filter on an
                // FSString compares against text in its stored form.
                return_list.add(((FSString) conv_traversal.first).toString());
            }
            else if(conv_traversal.first instanceof FSInteger) 
            {
                // Boxed as Long, like list integers in FSList2MongoList.
                return_list.add(Long.valueOf(((FSInteger) conv_traversal.first).iVal));
            }
            else if(conv_traversal.first instanceof FSDouble) 
            {
                return_list.add(Double.valueOf(((FSDouble) conv_traversal.first).dVal));
            }
            else if(conv_traversal.first instanceof Atom) 
            {
                return_list.add(((Atom) conv_traversal.first).toString());
            }
            else if(conv_traversal.first instanceof FSList)
            {
                // Nested lists stay nested, which matches the stored shape of nested lists.
                return_list.add(FSList2STDList((FSList) conv_traversal.first));
            }
            else if(conv_traversal.first == null) 
            {
                return_list.add(null);
            }
            else 
            {
                throw new FSException("Cannot determine the variable type FSList2STDList");
            }
             conv_traversal = conv_traversal.next;
        }
        return return_list;
    }
    /**
     * The single-value form used for filter and update values. A list goes to FSList2STDList, and
     * a frame is refused.
     */
    public Object FSVar2STD(Term var)
                  throws FSException 
    {
        if(var instanceof Frame)
        {
            throw new FSException("Cannot convert Frame to Object");
        }
        else if(var instanceof FSString) 
        {
            return ((FSString) var).toString();
        }
        else if(var instanceof FSInteger)
        {
            // Returned as the boxed form of iVal's own type, whereas list elements are widened to
            // Long.
            return ((FSInteger) var).iVal;
        }
        else if(var instanceof FSDouble) 
        {
            return ((FSDouble) var).dVal;
        }
        else if(var instanceof FSList) 
        {
            return FSList2STDList((FSList) var);
        }
        else if(var instanceof Atom) 
        {
            return ((Atom) var).toString();
        }
        else if(var == null)
        {
            return null;
        }
        else 
        {
            throw new FSException("Cannot determine the variable type FSVar2STD");
        }
    }
    /* Creates all the database functions for the FSDatabase script, among them
     * mongo_read_collection which reads all entries in a collection and converts them to instances
     * mongo_read_one takes a filter list and uses that to narrow the collection for what gets returned
     * mongo_write_many which takes in a list of instance frames and writes each to the database. It does not check what it is writing over
     * delete_one deletes one entry in the collection that matches the filter list
     * delete_many deletes every entry in the collection that matches the filter list
     * collection_count returns the size of the collection
     */
    public static void init()
                throws FSException
    {
        // One FSMongodb and one MongoDatabase are shared by every function registered below. They
        // therefore share the writing map and the single client, and each call picks its
        // collection by name.
        FSMongodb db = new FSMongodb();
        // Every function registered here works on collections of this one database.
        MongoDatabase database = db.mongo_client.getDatabase("FSDatabase");
        new Subr("mongo_read_collection", 1) {
            // Reads every document in the named collection and returns the rebuilt instances in
            // cursor order. An empty collection gives the empty list.
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                   throws FSException 
            {
                FSString collection_name = check_string(cur_frame, args, 1, s);
                try 
                {
                    MongoCollection<Document> collection = database.getCollection(collection_name.str);
                    MongoCursor<Document> cursor = collection.find().iterator();
                    FSList object_list = FSList.nil;
                    FSList add_ptr = FSList.nil;
                    try 
                    {
                        while (cursor.hasNext()) 
                        {
                            Document doc = cursor.next();
                            Instance inst = db.Doc2Inst(doc, collection);
                            object_list = object_list.append(new FSList(inst));
                        }
                    } finally 
                    {
                        // The cursor is closed even when Doc2Inst throws part way through the
                        // collection.
                        cursor.close();
                    }
                    return object_list;
                } catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception e when trying to access the collection " + me);
                }
            }
        };
        
        new Subr("mongo_read_one", 2) {
            // The filter list has the form [FIELD VALUE]. A list value matches documents whose
            // array field holds every given element (Filters.all), and any other value must match
            // the field exactly (Filters.eq). Example: ["tags" [a b]] becomes all("tags", ["a",
            // "b"]).
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                   throws FSException 
            {
                FSList filter_list = check_list(cur_frame, args, 1, s);
                FSString collection_name = check_string(cur_frame, args, 2, s);
                try 
                {
                    MongoCollection<Document> collection = database.getCollection(collection_name.str);
                    if(!(filter_list.first instanceof FSString))
                    {
                        throw new FSException("The field id must be a FSString variable. Specifiy the filter list as [FIELD_ID VALUE]");
                    }
                    // filter_list.next holds the value part, so more than one value after the
                    // field name is refused.
                    if(filter_list.next.size() > 1) 
                    {
                        throw new FSException("Please only secify one filter");
                    }
                    // FSVar2STD refuses frames, so a filter cannot be an instance.
                    Object filters = db.FSVar2STD(filter_list.next.first);

                    try 
                    {
                        Document doc = new Document();
                        if(filters instanceof List<?>) 
                        {
                            List<?> filtered = (List<?>) filters;
                            doc = collection.find(Filters.all(((FSString) filter_list.first).str, filtered)).first();
                        }
                        else 
                        {
                            doc = collection.find(Filters.eq(((FSString) filter_list.first).str, filters)).first();
                        }
                        // No match is an error for this function, not an empty result.
                        if(doc == null) 
                        {
                            throw new FSException("No instance frame matching that description was found");
                        }
                        else 
                        {
                            // Only the first matching document in collection order is rebuilt.
                            return db.Doc2Inst(doc, collection);
                        }
                        
                    }
                    catch (MongoException me)
                    {
                        throw new FSException("Caught mongo exception " + me);
                    }
                }
                catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }
            }
        };
        
        new Subr("mongo_read_many", 2) {
            // Takes the same [FIELD VALUE] filter as mongo_read_one, but returns every matching
            // document as an instance list.
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                   throws FSException
            {
                FSList filter_list = check_list(cur_frame, args, 1, s);
                FSString collection_name = check_string(cur_frame, args, 2, s);
                try 
                {
                    MongoCollection<Document> collection = database.getCollection(collection_name.str);
                    FSList ret_list = FSList.nil;
                    if(!(filter_list.first instanceof FSString))
                    {
                        throw new FSException("The field id must be a FSString variable. Specifiy the filter list as [FIELD_ID VALUE]");
                    }
                    if(filter_list.next.size() > 1) 
                    {
                        throw new FSException("Please only secify one filter, that filter can be a list however");
                    }
                    Object filters = db.FSVar2STD(filter_list.next.first);
                    
                    try 
                    {
                        MongoCursor<Document> cursor;
                        if(filters instanceof List<?>) 
                        {
                            List<?> filtered = (List<?>) filters;
                            cursor = collection.find(Filters.all(((FSString) filter_list.first).str, filtered)).iterator();
                        }
                        else 
                        {
                            cursor = collection.find(Filters.eq(((FSString) filter_list.first).str, filters)).iterator();
                        }
                        // An empty match throws, unlike mongo_multi_filter, which returns the
                        // empty list.
                        if(!cursor.hasNext()) 
                        {
                            throw new FSException("No instance frame matching that description was found");
                        }
                        else 
                        {
                            try
                            {
                                // Instances are added in cursor order, and documents already
                                // loaded are reused through Doc2Inst's lookup by id.
                                while (cursor.hasNext())
                                {
                                    Document doc = cursor.next();
                                    Instance tmp = db.Doc2Inst(doc, collection);
                                    ret_list = ret_list.append(new FSList(tmp));
                                }
                            }
                            finally
                            {
                                cursor.close();
                            }
                            return ret_list;
                        }
                        
                    }
                    catch (MongoException me)
                    {
                        throw new FSException("Caught mongo exception " + me);
                    }
                
                } catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }
            }
        };
        
        new Subr("mongo_multi_filter", 2) {
            // Takes a list of [FIELD VALUE] pairs, builds one filter per pair with the same
            // all-or-eq rule, and combines them with Filters.and, so a document must satisfy every
            // pair.
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                    throws FSException
            {
                FSList filter_list = check_list(cur_frame, args, 1, s);
                FSString collection_name = check_string(cur_frame, args, 2, s);
                try 
                {
                    MongoCollection<Document> collection = database.getCollection(collection_name.str);
                    
                    List<Bson> mongoFilter = new ArrayList<>();
                    while (filter_list!= FSList.nil) 
                    {
                        // Each element of the argument must itself be a [FIELD VALUE] list.
                        FSList filter = (FSList)filter_list.first;
                        if (!(filter.first instanceof FSString)) 
                        {
                            throw new FSException("The field id must be a FSString variable. Specifiy the filter list as [FIELD_ID VALUE]");
                        }
                        if (filter.next.size() > 1)
                        {
                            throw new FSException("Please only secify one filter, that filter can be a list however");
                        }
                        Object filters = db.FSVar2STD(filter.next.first);
                        Bson tmp_filter;
                        if(filters instanceof List<?>)
                        {
                             tmp_filter = Filters.all(((FSString) filter.first).str, (List<?>) filters);
                        }
                        else
                        {
                             tmp_filter = Filters.eq(((FSString) filter.first).str, filters);
                        }
                        
                        mongoFilter.add(tmp_filter);
                        filter_list = filter_list.next;
                        
                    }

                    FSList ret_list = FSList.nil;
                    // An empty match gives the empty list rather than an exception.
                    MongoCursor<Document> cursor = collection.find(Filters.and(mongoFilter)).iterator();
                    try
                    {
                        while (cursor.hasNext())
                        {
                            Document doc = cursor.next();
                            Instance tmp = db.Doc2Inst(doc, collection);
                            ret_list = ret_list.append(new FSList(tmp));
                        }
                    }
                    finally
                    {
                        cursor.close();
                    }

                    return ret_list;
                }
                catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }
            }
        };
        
        new Subr("mongo_update_one", 3) {
            // Sets one field on the first document matching [FIELD VALUE]. The second argument is
            // [SLOT VALUE], and only its first value is used.
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                   throws FSException 
            {
                FSList filter_list = check_list(cur_frame, args, 1, s);
                FSList new_list = check_list(cur_frame, args, 2, s);
                FSString collection_name = check_string(cur_frame, args, 3, s);
                
                if(!(filter_list.first instanceof FSString))
                {
                    throw new FSException("The head of the filter list must be a string");
                }
                if(filter_list.next.size() > 1) 
                {
                    throw new FSException("Please only specify one filter, that filter can be a list however");
                }
                if(!(new_list.first instanceof FSString))
                {
                    throw new FSException("The head of the new slot list must be a string which is the slot name");
                }
                try 
                {
                    MongoCollection<Document> collection = database.getCollection(collection_name.str);
                    Object filters = db.FSVar2STD(filter_list.next.first);
                    // The new value goes through FSVar2STD, so it cannot be a frame, and this
                    // update never changes any contains_me array.
                    Object new_field = db.FSVar2STD(new_list.next.first);
                    try 
                    {
                        if(filters instanceof List<?>) 
                        {
                            List<?> filtered = (List<?>) filters;
                            collection.updateOne(Filters.all(((FSString) filter_list.first).str, filtered), 
                                                 new Document("$set", new Document(((FSString) new_list.first).str,
                                                 new_field)));
                        }
                        else 
                        {
                            collection.updateOne(Filters.eq(((FSString) filter_list.first).str, filters), 
                                                 new Document("$set", new Document(((FSString) new_list.first).str, 
                                                 new_field)));
                        }
                        // Returns true whether or not any document matched, because the update
                        // result is not examined.
                        return Atom._true;
                    }
                    catch (MongoException me)
                    {
                        throw new FSException("Caught a mongo exception" + me);
                    }
                }
                catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }
            }
        };
        
        new Subr("mongo_write_one", 2) {
            // Stores one instance through Inst2Doc, together with any referenced instances that
            // are not stored yet.
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                   throws FSException 
            {
                Instance object = check_instance(cur_frame, args, 1, s);
                FSString collection_name = check_string(cur_frame, args, 2, s);
                try
                {
                    // write the instance into the collection
                    MongoCollection<Document> collection = database.getCollection(collection_name.str);
                    db.Inst2Doc(object, collection);
                }
                catch (MongoException me)
                {
                    // A second write of the same id fails on the existing _id, and that failure
                    // surfaces here as an FSException.
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }
                
                return Atom._true;
            }
        };
        
        new Subr("mongo_write_many", 2) {
            // Writes the instances in list order. An element that is not an instance stops the
            // loop, and the instances written before it stay stored.
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                   throws FSException
            {
                FSList entry_list = check_list(cur_frame, args, 1, s);
                FSString collection_name = check_string(cur_frame, args, 2, s);
                try
                {
                    // write each instance into the collection
                    MongoCollection<Document> collection = database.getCollection(collection_name.str);
                    while (entry_list != FSList.nil)
                    {
                        if (!(entry_list.first instanceof Instance))
                        {
                            throw new FSException("Please only specify instance frames to write to the data base");
                        }

                        Instance instance = (Instance) entry_list.first;
                        db.Inst2Doc(instance, collection);
                        entry_list = entry_list.next; 
                    }            
                }
                catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }

                return Atom._true;
            }
        };
        
        // Takes no arguments and returns every collection name in the database as an FSString.
        new Subr("get_collection_names") {
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                   throws FSException 
            {
                try 
                {
                    MongoCursor<String> cursor = database.listCollectionNames().iterator();
                    FSList collection_list = FSList.nil;
                    try
                    {
                        while (cursor.hasNext())
                        {
                            String name = cursor.next();
                            collection_list = collection_list.append(new FSList(new FSString(name)));
                        }
                    }
                    finally
                    {
                        cursor.close();
                    }
                    
                    return collection_list;
                }
                catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }
            }
        };
        
        new Subr("clear_collection", 1) {
            // Drops the whole collection, documents included, and returns true.
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                   throws FSException 
            {
                FSString collection_name = check_string(cur_frame, args, 1, s);
                try
                {
                   MongoCollection<Document> collection = database.getCollection(collection_name.str);
                   collection.drop();
                   return Atom._true;
                }
                catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }
            }
        };
            
        new Subr("delete_one", 2) {
            // Finds the first document matching [FIELD VALUE], clears every reference to it held
            // by the documents listed in its contains_me, and then deletes a document with the
            // same filter.
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                   throws FSException 
            {
                FSList filter_list = check_list(cur_frame, args, 1, s);
                FSString collection_name = check_string(cur_frame, args, 2, s);
                
                if(!(filter_list.first instanceof FSString))
                {
                    throw new FSException("Field ID must be a string and the head of the list");
                }
                if(filter_list.next.size() > 1) 
                {
                    throw new FSException("Please only specify one filter. That filter can be a list however");
                }
              
                Object filters = db.FSVar2STD(filter_list.next.first);
                try 
                {
                    MongoCollection<Document> collection = database.getCollection(collection_name.str);
                    if(filters instanceof List<?>) 
                    {   
                        List<?> filtered = (List<?>) filters;
                        Document doc = collection.find(Filters.all(((FSString) filter_list.first).str, filtered)).first();
                        // A document that nobody refers to has no contains_me field or an empty
                        // one, so no other document is changed.
                        if (doc != null && doc.get("contains_me") != null
                                && ((List<String>)doc.get("contains_me")).size() > 0)
                        {
                            // References are cleared before the delete while the document's own
                            // contains_me can still be read. Example: if A holds "@B" and B's
                            // contains_me is [A], A's field becomes the NULL FIELD VALUE marker.
                            db.RemoveInstancesOfDeleted((List<String>)doc.get("contains_me"), doc.get("_id").toString(), 
                                    collection);
                        }
                        
                        // Returns true even when nothing matched, because the delete result is not
                        // examined.
                        collection.deleteOne(Filters.all(((FSString) filter_list.first).str, filtered));
                    }
                    else 
                    {
                        Document doc = collection.find(Filters.eq(((FSString) filter_list.first).str, filters)).first();
                        if (doc != null && doc.get("contains_me") != null
                                && ((List<String>)doc.get("contains_me")).size() > 0)
                        {
                            db.RemoveInstancesOfDeleted((List<String>)doc.get("contains_me"), doc.get("_id").toString(),
                                    collection);
                        }
                        
                        collection.deleteOne(Filters.eq(((FSString) filter_list.first).str, filters));
                    }
                    return Atom._true;
                }
                catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }
            }
        };
        
        new Subr("delete_many", 2) {
            // Clears references for every matching document in a first pass, closes that cursor,
            // and then deletes every match with the same filter.
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                   throws FSException 
            {
                FSList filter_list = check_list(cur_frame, args, 1, s);
                FSString collection_name = check_string(cur_frame, args, 2, s);
                if(!(filter_list.first instanceof FSString))
                {
                    throw new FSException("Field ID must be a string and the head of the list");
                }
                if(filter_list.next.size() > 1) 
                {
                    throw new FSException("Please only specify one filter. That filter can be a list however");
                }
                        
                Object filters = db.FSVar2STD(filter_list.next.first);
                try 
                {
                    MongoCollection<Document> collection = database.getCollection(collection_name.str);
                    if(filters instanceof List<?>) 
                    {   
                        List<?> filtered = (List<?>) filters;
                        MongoCursor<Document> docs = collection.find(Filters.all(((FSString) filter_list.first).str, filtered)).iterator();
                        try 
                        {
                            while (docs.hasNext())
                            {
                                Document doc = docs.next();
                                // Every match is handled on its own. If two matches refer to each
                                // other, references are also cleared in documents that are about
                                // to be deleted.
                                if (doc.get("contains_me") != null
                                        && ((List<String>)doc.get("contains_me")).size() > 0)
                                {
                                    db.RemoveInstancesOfDeleted((List<String>)doc.get("contains_me"), doc.get("_id").toString(),
                                            collection);
                                }
                            }
                        }
                        finally
                        {
                            docs.close();
                        }
                        
                        // deleteMany runs only after all the reference clearing has finished.
                        collection.deleteMany(Filters.all(((FSString) filter_list.first).str, filtered));
                    }
                    else 
                    {

                        MongoCursor<Document> docs = collection.find(Filters.eq(((FSString) filter_list.first).str, filters))
                                .iterator();
                        try 
                        {
                            while (docs.hasNext())
                            {
                                Document doc = docs.next();
                                if (doc.get("contains_me") != null
                                        && ((List<String>)doc.get("contains_me")).size() > 0)
                                {
                                    db.RemoveInstancesOfDeleted((List<String>)doc.get("contains_me"), doc.get("_id").toString(),
                                            collection);
                                }
                            }
                        }
                        finally
                        {
                            docs.close();
                        }
                        
                        collection.deleteMany(Filters.eq(((FSString) filter_list.first).str, filters));
                    }
                    return Atom._true;
                }
                catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }
            }
        };
        
        new Subr("collection_count", 1) {
            // Returns the number of documents in the collection as an FSInteger; an empty
            // collection gives 0.
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                   throws FSException 
            {
                FSString collection_name = check_string(cur_frame, args, 1, s);
                try 
                {
                    MongoCollection<Document> collection = database.getCollection(collection_name.str);
                    long size = collection.count();
                    
                    return new FSInteger(size);
                }
                catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }
            }
        };
        
        new Subr("find_by_id", 2)
        {
            // Loads one document by its _id from the named collection.
            public Term apply(Instance cur_frame, Term[] args, StackFrame s)
                    throws FSException 
            {
                FSString doc_id = check_string(cur_frame, args, 1, s);
                FSString collection_name = check_string(cur_frame, args, 2, s);
                try 
                {
                    MongoCollection<Document> collection = database.getCollection(collection_name.str);

                    // doc_id must be a 24-digit hex ObjectId. A document that is not found gives the null atom.
                    Document doc = collection.find(new BasicDBObject("_id", new ObjectId(doc_id.str))).first();
                    if (doc == null)
                        return Atom._null;
                    // A document already loaded is reused through Doc2Inst's lookup by id.
                    return db.Doc2Inst(doc, collection);
                }
                catch (MongoException me)
                {
                    throw new FSException("Caught mongo exception when trying to access the collection " + me);
                }

            }
        };
       
    }
}
