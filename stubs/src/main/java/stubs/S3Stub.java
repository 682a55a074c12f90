/*
 * Starts an S3 proxy over an in-memory blobstore with fixed V2/V4 keys, polling every 20 ms until
 * it reports STARTED.
 */
package stubs;

import java.net.URI;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * 替身：MinIO（minio-java 8 客户端：listBuckets、bucketExists、makeBucket、putObject、statObject、预签名 GET）。
 * 用 s3proxy + jclouds transient（内存）blobstore，路径风格，签名 V2/V4，access key cydenia / secret cydenia-secret。
 */
public class S3Stub {

    public static final String ACCESS_KEY = "cydenia";
    public static final String SECRET_KEY = "cydenia-secret";

    public static S3Proxy start(String host, int port) throws Exception {
        BlobStoreContext context = ContextBuilder.newBuilder("transient")
                .credentials("identity", "credential")
                .build(BlobStoreContext.class);
        S3Proxy proxy = S3Proxy.builder()
                .blobStore(context.getBlobStore())
                .endpoint(URI.create("http://" + host + ":" + port))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY)
                .build();
        proxy.start();
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(20);
        }
        return proxy;
    }
}
