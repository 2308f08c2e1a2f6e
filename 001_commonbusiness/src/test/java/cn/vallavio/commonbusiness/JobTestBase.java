package cn.vallavio.commonbusiness;

import cn.vallavio.stub.backend.Backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Boots the application against the stand-in backend, started once in this JVM on a free port
 * from stubs/backend/data.json. MariaDB and RabbitMQ run as real servers.
 */
@SpringBootTest(classes = CommonBusinessAdminApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
public abstract class JobTestBase {

    protected static final Backend BACKEND = startBackend();

    private static Backend startBackend() {
        try {
            return new Backend(0, Backend.load(Path.of("../stubs/backend/data.json")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void backendUrl(DynamicPropertyRegistry registry) {
        registry.add("backend.base-url", () -> "http://127.0.0.1:" + BACKEND.getPort());
    }
}
