/*
 * Exposes the Hikari monitor's collected pool data over HTTP at /hikari-monitor-resources,
 * returning whatever getAll yields with status 200; springfox's @ApiIgnore keeps the endpoint out
 * of generated API documentation.
 */
package com.lc.ibps.base.datasource.ext.hikari;

import com.lc.ibps.base.datasource.ext.MeterRegistryDatabasePoolModel;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@RestController
@ApiIgnore
@RequestMapping("/hikari-monitor-resources")
public class HikariMonitorProvider {

    private HikariMeterRegistryMonitor hikariMeterRegistryMonitor;

    @Autowired
    public HikariMonitorProvider(HikariMeterRegistryMonitor hikariMeterRegistryMonitor) {
        this.hikariMeterRegistryMonitor = hikariMeterRegistryMonitor;
    }

    /**
     * With no method or path set, every HTTP method on the base path maps here.
     */
    @RequestMapping
    @ResponseBody
    public ResponseEntity<List<MeterRegistryDatabasePoolModel>> index(){
        // getAll comes from the MeterRegistryMonitor base class, not the get override in
        // HikariMeterRegistryMonitor.
        return new ResponseEntity<List<MeterRegistryDatabasePoolModel>>(hikariMeterRegistryMonitor.getAll(),HttpStatus.OK);
    }
}
