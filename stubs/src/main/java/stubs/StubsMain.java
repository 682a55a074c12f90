package stubs;

/**
 * 本地替身入口：一次启动本机无法获得的全部外部服务（前台运行，Ctrl+C 结束）。
 * MongoDB -> 127.0.0.1:27017，MinIO/S3 -> 127.0.0.1:9000，微信/短信/腾讯IM HTTP -> 127.0.0.1:9100。
 */
public class StubsMain {

    public static void main(String[] args) throws Exception {
        MongoStub.start("127.0.0.1", 27017);
        System.out.println("[stubs] mongodb ready on 127.0.0.1:27017 (mongo-java-server, memory backend)");

        S3Stub.start("127.0.0.1", 9000);
        System.out.println("[stubs] minio/s3 ready on 127.0.0.1:9000 (s3proxy, transient blobstore, key " + S3Stub.ACCESS_KEY + ")");

        HttpStubs http = new HttpStubs("127.0.0.1", 9100);
        WeChatStub.register(http);
        SmsStub.register(http);
        TimStub.register(http);
        http.start();
        System.out.println("[stubs] http ready on 127.0.0.1:9100 (wechat /sns /cgi-bin /wxa, sms /data/send_sms /sms/last, tim /v4)");

        Thread.currentThread().join();
    }
}
