/*
 * MyBatis-Plus entity for table talent_mapping: an auto-increment id plus a passport id, with
 * accessors generated by Lombok.
 */
package cn.vallavio.commonbusiness.base.mybatisplus.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * 达人映射表
 */
@Data
@TableName("talent_mapping")
public class TalentMapping {
    @TableId(type = IdType.AUTO)
    private Long id;
    private Long passportId;
}
