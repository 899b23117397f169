/*
 * Routes each connection request to the pool whose key DbContextHolder holds for the current
 * thread, and lets pools be added or removed at runtime. Because the parent class keeps its target
 * map private, get() reads that map by reflection. add and remove change the map in place and then
 * make the parent rebuild its resolved lookup table through setTargetDataSources or
 * afterPropertiesSet; without that step, routing would still use the old table. Added pools are
 * also registered as beans, and removed pools can be closed through a reflective close() call.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.aventrix.jnanoid.jnanoid.NanoIdUtils;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.exception.DataSourceException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.ReflectionUtils;

/**
 * 动态数据源, 提供添加、删除数据源, 数据源名为:<i>key</i>
 */
public class DynamicDataSource extends AbstractRoutingDataSource {
	 protected static final Logger logger = LoggerFactory.getLogger(DynamicDataSource.class);


    @Override
    protected Object determineCurrentLookupKey() {
        // When this returns null, AbstractRoutingDataSource routes to the resolved default target.
        return DbContextHolder.getDataSource();
    }
    
    @Override
    public void setTargetDataSources(Map<Object, Object> targetDataSources) {
    	super.setTargetDataSources(targetDataSources);
    	super.afterPropertiesSet(); //设置后，要调用resolvedDataSources
    }
    
    @Override
    public void setDefaultTargetDataSource(Object defaultTargetDataSource) {
    	super.setDefaultTargetDataSource(defaultTargetDataSource);
    	// The holder is updated only after the parent has stored the new default.
    	DbContextHolder.setDefaultDataSource();
    }

    /**
     * 获取类中字段的值
     *
     * @param instance
     * @param fieldName
     * @return
     */
    private static Object getValue(Object instance, String fieldName) {
        Field field = null;
        try {
            // The field is always looked up on AbstractRoutingDataSource, because getDeclaredField
            // does not search superclasses. If the field is missing, the error is logged and null
            // is returned.
            field = AbstractRoutingDataSource.class.getDeclaredField(fieldName);
        } catch (NoSuchFieldException | SecurityException e) {
            logger.error(e.getMessage(),e.getCause());
        }
        if (null == field) {
            return field;
        }
        field.setAccessible(true);
        try {
            return field.get(instance);
        } catch (IllegalArgumentException | IllegalAccessException e) {
        	logger.error(e.getMessage(),e.getCause());
        }
        return field;
    }

    /**
     * 增加数据
     *
     * @param key
     * @param dataSource
     */
    public void add(String key, Object dataSource) {
        // This is the parent's own map, so the put below changes routing state directly.
        Map<Object, Object> targetDataSources = get();
        // Duplicates are rejected; callers that replace an entry must remove it first.
        if (isExist(key)) {
            throw new DataSourceException("DataSource name :" + key + " is exists!");
        }
        if (logger.isInfoEnabled()) {
        	logger.info("add datasource {}", key);
        }
        targetDataSources.put(key, dataSource);
        // If no bean has this name, the pool is registered under the key itself. Otherwise it is
        // registered as key + "$" + a random NanoId, for example "dataSource$" followed by the id,
        // so the existing bean is left alone.
        Object keyBean = AppUtil.getBean(key);
        if (BeanUtils.isEmpty(keyBean)) {
            AppUtil.registerBean(key, dataSource);
        } else {
        	String alias = NanoIdUtils.randomNanoId();
            AppUtil.registerBean(StringUtil.build(key,"$",alias), dataSource);
        }
        // The parent setter is called here, so the overridden setTargetDataSources is bypassed and
        // afterPropertiesSet is called explicitly.
        super.setTargetDataSources(targetDataSources);
        super.afterPropertiesSet(); //设置后，要调用resolvedDataSources
    }
    
    public boolean isExist(String key){
        return get().containsKey(key);
    }
    
    /**
     * 删除数据
     *
     * @param key
     */
    public void remove(String key) {
        // The global routing bean name and the current default alias cannot be removed through
        // this overload.
        if (key.equals(DataSourceUtil.GLOBAL_DATASOURCE) || key.equals(DataSourceUtil.getDefaultDsAlias())) {
            throw new DataSourceException("datasource name :" + key + " can't be removed!");
        }
        Map<Object, Object> targetDataSources = get();
        Object removed = targetDataSources.remove(key);
        // 重建路由表，被删除的 key 不再路由到原数据源，再关闭其连接池
        setTargetDataSources(targetDataSources);
        closeDataSource(removed);
    }
    /**
     * 删除数据
     * throwException：是否抛出 不能删除的异常
     * @param key
     */
    public void remove(String key,boolean throwException) {
        // With throwException false, the protected keys are removed too. This overload does not
        // close the removed pool; the caller must do that.
        if ((key.equals(DataSourceUtil.GLOBAL_DATASOURCE) || key.equals(DataSourceUtil.getDefaultDsAlias())) && throwException ) {
            throw new DataSourceException("datasource name :" + key + " can't be removed!");
        }else {
        	 Map<Object, Object> targetDataSources = get();
             targetDataSources.remove(key);
             setTargetDataSources(targetDataSources);
        }
       
    }

    /**
     * 关闭已移除的连接池；仍作为默认数据源使用的不关闭
     *
     * @param dataSource
     */
    public void closeDataSource(Object dataSource) {
        // Nothing happens for an empty value, or for the object that is the resolved default,
        // compared by identity, even if it was stored under a removed key.
        if (BeanUtils.isEmpty(dataSource) || dataSource == getResolvedDefaultDataSource()) {
            return;
        }
        // close() is found by reflection, so any pool class with a close method is shut down;
        // objects without one are left as they are.
        Method close = ReflectionUtils.findMethod(dataSource.getClass(), "close");
        if (close != null) {
            ReflectionUtils.invokeMethod(close, dataSource);
        }
    }

    /**
     * 获取所有
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    public Map<Object, Object> get() {
        // The result is the parent's internal map, not a copy.
        return (Map<Object, Object>) getValue(this, DataSourceUtil.TARGET_DATASOURCES);
    }
    
    /**
     * 根据key获取DataSource
     * @param key
     * @return
     */
    public Object getByKey(String key) {
        Map<Object, Object> targetDataSources = get();
        // Returns null when the key is not registered.
        return targetDataSources.get(key);
    }
}
