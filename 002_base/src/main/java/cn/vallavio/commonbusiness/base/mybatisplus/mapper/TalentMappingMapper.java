package cn.vallavio.commonbusiness.base.mybatisplus.mapper;

import cn.vallavio.commonbusiness.base.mybatisplus.entity.TalentMapping;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.apache.ibatis.annotations.Mapper;

/**
 * 达人映射表 Mapper 接口
 */
@Mapper
public interface TalentMappingMapper extends BaseMapper<TalentMapping> {

}
