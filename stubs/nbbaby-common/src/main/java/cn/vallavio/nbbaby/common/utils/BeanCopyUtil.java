/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

import org.springframework.beans.BeanUtils;

public class BeanCopyUtil {

    /**
     * A new target with the source's same-named properties.
     */
    public static <T> T copySingle(Object source, Class<T> target) {
        T copy = BeanUtils.instantiateClass(target);
        BeanUtils.copyProperties(source, copy);
        return copy;
    }
}
