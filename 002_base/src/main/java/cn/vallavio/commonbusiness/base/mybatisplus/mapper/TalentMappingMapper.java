package cn.vallavio.commonbusiness.base.mybatisplus.mapper;

import cn.vallavio.commonbusiness.base.mybatisplus.entity.TalentMapping;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * 达人映射表 Mapper 接口
 */
public interface TalentMappingMapper extends BaseMapper<TalentMapping> {

}
