/*
 * Binds proxy, admin auth, active-profile and test-user settings from Spring properties into one
 * bean; all default to blank except port 8080 and profile prod.
 */
package cn.vallavio.commonbusiness.base.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
public class BaseProperties {

	@Value("${sys.proxy.ip:}")
	private String proxyIp;
	@Value("${sys.proxy.port:8080}")
	private int proxyPort;
	@Value("${sys.proxy.user:}")
	private String proxyUser;
	@Value("${sys.proxy.password:}")
	private String proxyPassword;
	@Value("${sys.admin.authServer:}")
	private String authServer;
	@Value("${sys.admin.authResultUri:}")
	private String authResultUri;
	@Value("${sys.admin.authUri:}")
	private String authUri;
	@Value("${spring.profiles.active:prod}")
	private String profiles;
	@Value("${sys.show-test-user-ids:}")
	private String userIds;

	/**
	 * Gives common_session_id only when the profile is exactly prod, which is also the default;
	 * any other value, such as a list like prod,dev, gives common_session_id1.
	 */
	public String getCommonSessionIdName() {
		return "prod".equals(profiles) ? "common_session_id" : "common_session_id1";
	}
}
