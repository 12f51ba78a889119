/*
 * Persistence contract that the synchronizer uses to fetch pending models and then update or
 * remove them after an upload attempt.
 */
package com.fenrozo.synchableapplication;

import java.util.List;

public interface ISynchableDao<T extends SynchronizableModel> {
    void insert(List<T> models);
    Long insert(T model);
    void update(T model);
    int update(List<T> models);
    List<T> getUnsent();
    void delete(T model);
    void delete(List<T> models);
}
