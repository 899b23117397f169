/*
 * Samples HikariCP connection metrics from a Micrometer registry on a repeating schedule and keeps
 * a history per connection pool. The constructor starts a one-thread scheduled task. Each run
 * stamps the time as HH:mm:ss, scans the registry for meters whose names begin with
 * hikaricp.connections, finds or creates the model for each meter's pool tag and stores the
 * meter's VALUE statistic in it. It then appends the time to every model and calls writeToRedis.
 * The models list is filled by that task and returned live by get, and maximumSize is handed to
 * each series append.
 */
package com.lc.ibps.base.datasource.ext.hikari;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ScheduledUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.ext.MeterRegistryDatabasePoolModel;
import com.lc.ibps.base.datasource.ext.MeterRegistryMonitor;

import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring creates one instance, which begins scheduling from its own constructor.
 */
@Component
public class HikariMeterRegistryMonitor extends MeterRegistryMonitor {

    private static final Logger log = LoggerFactory.getLogger(HikariMeterRegistryMonitor.class);

    /**
     * When false, each scheduled run returns before touching the registry, so no data is gathered
     * or written.
     */
    @Value("${com.lc.db.datasources.hikari.meter-registry.enabled:true}")
    private boolean enabled;
    /**
     * Passed to every new model, and also required for pending-connection values to be recorded in
     * fillData.
     */
    @Value("${com.lc.db.datasources.hikari.meter-registry.pending.enabled:false}")
    private boolean pending;
    /**
     * <pre>
     * 每组监控数据最多保留的条数
     * </pre>
     */
    @Value("${com.lc.db.datasources.hikari.meter-registry.maximum-size:300}")
    private long maximumSize;

    /**
     * Meter Registry
     */
    @Resource
    protected MeterRegistry meterRegistry;

    /**
     * 各连接池的监控数据
     */
    protected List<MeterRegistryDatabasePoolModel> models = new ArrayList<>();


    /**
     * HIKARI 连接池总数量监控名称
     */
    private static final String METER_KEY_CONNECTIONS = "hikaricp.connections";

    /**
     * HIKARI 连接池数量最大数量监控名称
     */
    private static final String METER_KEY_MAX = "hikaricp.connections.max";

    /**
     * HIKARI 连接池最小连接数量监控名称
     */
    private static final String METER_KEY_MIN = "hikaricp.connections.min";

    /**
     * HIKARI 连接池正在使用数量监控名称
     */
    private static final String METER_KEY_ACTIVE = "hikaricp.connections.active";

    /**
     * HIKARI 连接池空闲数量监控名称
     */
    private static final String METER_KEY_IDLE = "hikaricp.connections.idle";

    /**
     * HIKARI 连接池等待数量监控名称
     */
    private static final String METER_KEY_PENDING = "hikaricp.connections.pending";

    /**
     * HIKARI 连接池名称监控key
     */
    private static final String METER_TAG_KEY_POOL = "pool";

    /**
     * HIKARI VALUE值对应的EnumerationItem(API)
     * VALUE : Measurement.Statistic.name()
     */
    private static final String METER_MEASUREMENT_KEY_VALUE = "VALUE";


    /**
     *
     * <pre>
     * 数据开始加载
     * </pre>
     */
    public HikariMeterRegistryMonitor(){start();}


    private void start(){
        Function<Void, Void> execution = new Function<Void, Void>() {
            @Override
            public Void apply(Void t) {
                try {
                    //获取当前时间
                    String timeline = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));

                    // Checked on every run rather than once, because early runs may happen before
                    // injection, when enabled is still false and meterRegistry still null; such
                    // runs do nothing.
                    if(!enabled || BeanUtils.isEmpty(meterRegistry)) {
                        return null;
                    }
                    //追加数据
                    add(timeline);

                    // writeToRedis, from MeterRegistryMonitor, runs only after a full add; any
                    // exception in either step is logged inside the task rather than thrown out of
                    // it.
                    writeToRedis();
                } catch (Exception e) {
                    log.error("{}", e.getMessage(), e);
                }
                return null;
            }
        };
        // One worker thread named hikari-meter-registry runs execution on the timing given by
        // these arguments, in seconds.
        ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1,"hikari-meter-registry",60,1,TimeUnit.SECONDS, execution);
    }


    @Override
    protected String getType() {
        return DbConstant.CP_HIKARI;
    }

    /**
     * 获取所有数据源监控的数据结果
     *
     * @return 当前持有的模型列表
     */
    @Override
    public List<MeterRegistryDatabasePoolModel> get(){
        // Returns the live list, not a copy, so callers see models added by the scheduled task as
        // it runs.
        return models;
    }


    /**
     *
     * <pre>
     * 追加数据
     * </pre>
     */
    private void add(String timeline){
        //获取所有Meter
        List<Meter> meters = meterRegistry.getMeters();

        // Each pool has one meter per metric name, so the same model is found several times in one
        // pass, once per metric.
        for(Meter meter : meters) {
            //获取ID
            Meter.Id id = meter.getId();
            //获取名称
            String name = id.getName();
            // The prefix test admits every hikaricp.connections.* meter, and fillData then picks
            // the exact name; other meters, even with a "pool" tag, never create a model.
            if(!name.startsWith(METER_KEY_CONNECTIONS)) {
                continue;
            }
            // Meters without a "pool" tag are skipped.
            MeterRegistryDatabasePoolModel model = createOrGet(models, meter);
            if(Objects.isNull(model)) {
                continue;
            }
            fillData(model, meter);
        }

        for(MeterRegistryDatabasePoolModel model : models) {
            // The time is appended once per run to every known model after all values are stored,
            // including models whose pool produced no meter this run.
            model.addTimeline(timeline, maximumSize);
        }
    }

    /**
     *
     * <pre>
     * 获取或创建
     * </pre>
     */
    private MeterRegistryDatabasePoolModel createOrGet(List<MeterRegistryDatabasePoolModel> models, Meter meter){
        //获取ID
        Meter.Id id = meter.getId();
        //获取标签
        String poolName = id.getTag(METER_TAG_KEY_POOL);
        // Meters without a pool tag, or with a blank one, return null and are skipped by add.
        if(StringUtil.isBlank(poolName)) {
            return null;
        }

        // Matching ignores case, so pool tags "Pool-A" and "pool-a" share one model; models are
        // never removed from the list.
        for(MeterRegistryDatabasePoolModel model : models) {
            //名称一致
            if(model.getName().equalsIgnoreCase(poolName)) {
                return model;
            }
        }

        // The model records this server as client IP and port joined by a colon and takes the pool
        // tag as its name; pending is read at creation time.
        MeterRegistryDatabasePoolModel model = new MeterRegistryDatabasePoolModel(true, pending);
        //服务端标识
        model.setIp(StringUtil.build(AppUtil.getApplicationClientIp(),":",AppUtil.getServerPort()));
        //数据源名称
        model.setName(poolName);
        models.add(model);
        return model;
    }

    /**
     *
     * <pre>
     * 添充数据
     * </pre>
     */
    private void fillData(MeterRegistryDatabasePoolModel model, Meter meter){
            //获取ID
            Meter.Id id = meter.getId();
            //获取名称
            String name = id.getName();

            //获取度量数组
            Iterable<Measurement> measurements = meter.measure();
            // Stays null when the meter reports no VALUE statistic, and null is then passed to the
            // model as is.
            Double value = null;
            for(Measurement measurement : measurements) {
                //查找VALUE对应的数据
                if(measurement.getStatistic().name().equals(METER_MEASUREMENT_KEY_VALUE)) {
                    //获取值
                    value = measurement.getValue();
                    break;
                }
            }

            // Names must match exactly, ignoring case; any other hikaricp.connections.* meter
            // admitted by add stores nothing. Max and min replace a single value, while the other
            // four are appended as series with maximumSize.
            if(METER_KEY_MAX.equalsIgnoreCase(name)) {
                model.setMax(value);
            } else if(METER_KEY_MIN.equalsIgnoreCase(name)) {
                model.setMin(value);
            } else if(METER_KEY_CONNECTIONS.equalsIgnoreCase(name)) {
                model.addTotal(value, maximumSize);
            } else if(METER_KEY_ACTIVE.equalsIgnoreCase(name)) {
                model.addActive(value, maximumSize);
            } else if(METER_KEY_IDLE.equalsIgnoreCase(name)) {
                model.addIdle(value, maximumSize);
            } else if(METER_KEY_PENDING.equalsIgnoreCase(name) && pending) {
                model.addPending(value, maximumSize);
            }
    }


}
