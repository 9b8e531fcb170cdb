package unsw.cse.stubs.mongo;

// Stands in for the MongoDB server (mongod) that FSMongodb and MonogGUI in 003_framescript reach at
// localhost:27017. It hands on to the in-process server of mongo-java-server with its memory
// backend, so the stored documents last only as long as this process.

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoLauncher
{
    public static void main(String[] args) throws InterruptedException
    {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", 27017);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("Mongo stand-in listening on localhost:27017 (memory only); Ctrl-C ends it");
        Thread.currentThread().join();
    }
}
