package cn.vallavio.commonbusiness.base.config;

import lombok.Data;

import org.springframework.context.annotation.Configuration;

/**
 * bean配置
 */
@Data
@Configuration
public class BaseConfig {

}
