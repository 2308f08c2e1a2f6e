package cn.vallavio.commonbusiness.base.mybatisplus.service.impl;

import cn.vallavio.commonbusiness.base.mybatisplus.entity.TalentMapping;
import cn.vallavio.commonbusiness.base.mybatisplus.mapper.TalentMappingMapper;
import cn.vallavio.commonbusiness.base.mybatisplus.service.ITalentMappingDAO;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

/**
 * 达人映射表 服务实现类
 */
@Service
public class TalentMappingDAO extends ServiceImpl<TalentMappingMapper, TalentMapping> implements ITalentMappingDAO {

}
