/*
 * Starts the Spring Boot application with annotation-driven caching switched on.
 */
package cn.vallavio.commonbusiness;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.cache.annotation.EnableCaching;

@SpringBootApplication
@EnableCaching
public class CommonBusinessAdminApplication extends SpringBootServletInitializer {

    /**
     * Standalone entry point; the servlet initializer base class covers deployment into an
     * external servlet container instead.
     */
    public static void main(String[] args) {
        SpringApplication.run(CommonBusinessAdminApplication.class, args);
    }
}
