/*
 * Shared base of the service tests. One Backend HTTP server is created when this class is
 * initialised, and its port is given to the application as backend.base-url before the Spring
 * context starts. Tests change the server's JSON data through changeData and addContent, and map
 * collects one field from each list element.
 */
package cn.vallavio.commonbusiness;

import cn.vallavio.stub.backend.Backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Boots the application against the stand-in backend, started once in this JVM on a free port
 * from stubs/backend/data.json. MariaDB and RabbitMQ run as real servers.
 */
@SpringBootTest(classes = CommonBusinessAdminApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
public abstract class JobTestBase {

    /**
     * Static, so all test classes in the JVM share one server and one data object, and changes
     * made by one class stay visible to the classes that run after it.
     */
    protected static final Backend BACKEND = startBackend();

    private static Backend startBackend() {
        try {
            // Port 0 lets the server pick a free port. The data path is relative to the module's
            // working directory.
            return new Backend(0, Backend.load(Path.of("../stubs/backend/data.json")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void backendUrl(DynamicPropertyRegistry registry) {
        // The supplier is read when the context is built, after BACKEND already exists, so the url
        // carries the real port.
        registry.add("backend.base-url", () -> "http://127.0.0.1:" + BACKEND.getPort());
    }

    /**
     * Changes the backend's data under the lock its routes hold.
     */
    protected static void changeData(Consumer<JSONObject> change) {
        synchronized (BACKEND.getData()) {
            change.accept(BACKEND.getData());
        }
    }

    protected static void addContent(String json) {
        // The content is appended to the contents array, so it is served alongside the data.json
        // entries from the next request on.
        changeData(data -> data.getJSONArray("contents").add(JSON.parseObject(json)));
    }

    protected static <T, R> List<R> map(List<T> list, Function<T, R> field) {
        return list.stream().map(field).collect(Collectors.toList());
    }
}
