package cn.vallavio.commonbusiness.base.mybatisplus.service;

import cn.vallavio.commonbusiness.base.mybatisplus.entity.TalentMapping;

import com.baomidou.mybatisplus.extension.service.IService;

/**
 * 达人映射表 服务类
 */
public interface ITalentMappingDAO extends IService<TalentMapping> {

}
