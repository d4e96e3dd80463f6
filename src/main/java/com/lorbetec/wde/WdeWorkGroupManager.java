/*
 * Keeps the work groups that route incoming work to executors, plus a default group that accepts
 * all work. Named groups live in a copy-on-write immutable map that is rebuilt under a lock and
 * published through a volatile field. The default group is held apart, never in the map, and has
 * an effectively unlimited thread limit. Routing tests each named group's predicate in creation
 * order and falls back to the default group. Iteration and name listing put the default group
 * last.
 */
package com.lorbetec.wde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;

class WdeWorkGroupManager<WdeSession, WdeWork> {

    private static final Logger log = LoggerFactory.getLogger(WdeWorkGroupManager.class, "WDE::");

    /**
     * Keys are lower-cased group names. The map is replaced as a whole, never mutated.
     */
    private volatile ImmutableMap<String, WdeWorkGroup<WdeSession, WdeWork>> workGroupMap;
    private final ReentrantLock lock = new ReentrantLock();
    private final IWdeListener wdeListener;
    private final WdeWorkGroup<WdeSession, WdeWork> defaultWorkGroup;
    private final String wdeName;


    WdeWorkGroupManager(WdeWorkExecutor<WdeSession, WdeWork> defaultWorkExecutor,
                        IWdeListener wdeListener,
                        String wdeName) {
        this.wdeListener = wdeListener;
        this.wdeName = wdeName;
        // wdeListener and wdeName must already be set here, because the private createWorkGroup
        // logs with the name and notifies the listener. Integer.MAX_VALUE means the default
        // group's thread-limit check never blocks.
        this.defaultWorkGroup = createWorkGroup("Default", defaultWorkExecutor, wdeWorkInfo -> true, Integer.MAX_VALUE);
        this.workGroupMap = new ImmutableMap.Builder<String, WdeWorkGroup<WdeSession, WdeWork>>().build();
    }

    WdeWorkGroup<WdeSession, WdeWork> createWorkGroup(String name,
                                                      int maxNumberOfWorkers,
                                                      WdeWorkExecutor<WdeSession, WdeWork> workExecutor,
                                                      Predicate<WdeWorkInfo<WdeWork>> isWorkInGroupPredicate) {
        Objects.requireNonNull(isWorkInGroupPredicate,
            "A predicate to determine what work belongs to the work group is required to be supplied");
        Objects.requireNonNull(name, "Work group name must not be null");
        // Named groups need a positive limit. The default group is exempt because its limit is set
        // directly.
        Preconditions.checkArgument(maxNumberOfWorkers > 0, "Max number of workers must be greater than zero.");

        String searchableWorkGroupName = name.toLowerCase();
        lock.lock();
        try {
            WdeWorkGroup<WdeSession, WdeWork> existingWorkGroup = workGroupMap.get(searchableWorkGroupName);
            // Checked under the lock together with the map rebuild, so names that differ only in
            // case, such as 'Bulk' and 'bulk', cannot both be added.
            Preconditions.checkArgument(existingWorkGroup == null,
                "Work group with same name already exists.  Work group was not added.  Work Group Name: " + name);

            // The listener is notified inside this call, before the group is put in the map, so a
            // listener that looks the group up by name will not find it yet.
            WdeWorkGroup<WdeSession, WdeWork> workGroup = createWorkGroup(name, workExecutor, isWorkInGroupPredicate, maxNumberOfWorkers);
            ImmutableMap.Builder<String, WdeWorkGroup<WdeSession, WdeWork>> workGroupMapBuilder = new ImmutableMap.Builder<>();
            workGroupMapBuilder.putAll(workGroupMap);
            workGroupMapBuilder.put(searchableWorkGroupName, workGroup);
            workGroupMap = workGroupMapBuilder.build();
            return workGroup;
        } finally {
            lock.unlock();
        }
    }

    private WdeWorkGroup<WdeSession, WdeWork> createWorkGroup(String name,
                                                              WdeWorkExecutor<WdeSession, WdeWork> workExecutor,
                                                              Predicate<WdeWorkInfo<WdeWork>> isWorkInGroupPredicate,
                                                              int threadLimit) {
        WdeWorkGroup<WdeSession, WdeWork> workGroup = new WdeWorkGroup<>(name,
            (wdeName + "::WRKGRP::") + name,
            workExecutor,
            isWorkInGroupPredicate,
            threadLimit);
        log.info("{}:: Created work group '{}' with thread limit of {} ",
            wdeName,
            name,
            threadLimit);

        wdeListener.onWdeWorkGroupCreate(workGroup, wdeName);

        return workGroup;
    }

    WdeWorkGroup<WdeSession, WdeWork> getDefaultWorkGroup() {
        return defaultWorkGroup;
    }

    Optional<WdeWorkGroup<WdeSession, WdeWork>> getWorkGroupByName(String name) {
        if (name == null) return Optional.empty();

        // The default group is matched first, ignoring case, so it wins over any map entry with
        // the same name.
        if (defaultWorkGroup.getName().equalsIgnoreCase(name)) {
            return Optional.of(defaultWorkGroup);
        }
        String searchableName = name.toLowerCase();
        return Optional.ofNullable(workGroupMap.get(searchableName));
    }

    void forEachWorkGroup(Consumer<WdeWorkGroup<WdeSession, WdeWork>> workGroupConsumer) {
        workGroupMap.values().forEach(workGroupConsumer);
        workGroupConsumer.accept(defaultWorkGroup);
    }

    WdeWorkGroup<WdeSession, WdeWork> getWorkGroupForWork(WdeWorkInfo<WdeWork> wdeWorkInfo) {
        // ImmutableMap keeps insertion order, so when two groups' predicates both accept the work,
        // the group created first wins.
        for (WdeWorkGroup<WdeSession, WdeWork> workGroup : workGroupMap.values()) {
            if (workGroup.canHandle(wdeWorkInfo)) {
                return workGroup;
            }
        }

        // Never returns null, because the default group takes all unmatched work.
        return defaultWorkGroup;
    }

    void populateInternalReport(StringBuilder stringBuilder, WdeReportLevel wdeReportLevel) {
        int startLength = stringBuilder.length();
        stringBuilder.append("\n\n>>>>Work Groups<<<<");
        int itemsStartLength = stringBuilder.length();
        forEachWorkGroup(workGroup -> workGroup.populateInternalReport(stringBuilder, wdeReportLevel));
        // Drops the heading when no group wrote a section, as happens under UNCLEAN_ONLY when
        // every group is idle.
        if (itemsStartLength == stringBuilder.length()) {
            stringBuilder.setLength(startLength);
        }
    }

    List<String> getWorkGroupNames() {
        ImmutableList.Builder<String> nameListBuilder = new ImmutableList.Builder<>();
        for (WdeWorkGroup<WdeSession, WdeWork> workGroup : workGroupMap.values()) {
            nameListBuilder.add(workGroup.getName());
        }
        // Names are returned as given rather than lower-cased, with the default group's name last.
        nameListBuilder.add(defaultWorkGroup.getName());
        return nameListBuilder.build();
    }
}
