/*
 * Starts an in-memory MongoDB-protocol server bound to the host and port.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * 替身：MongoDB（spring.data.mongodb.uri，集合 chat_messages）。
 * 用 mongo-java-server 的内存后端，数据随进程结束而消失。
 */
public class MongoStub {

    public static MongoServer start(String host, int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(host, port);
        return server;
    }
}
