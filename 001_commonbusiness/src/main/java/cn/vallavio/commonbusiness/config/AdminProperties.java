/*
 * Registers a configuration bean that adds nothing to the settings inherited from BaseProperties.
 */
package cn.vallavio.commonbusiness.config;

import cn.vallavio.commonbusiness.base.config.BaseProperties;

import lombok.Data;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class AdminProperties extends BaseProperties {

}
