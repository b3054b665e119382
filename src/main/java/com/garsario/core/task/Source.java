/*
 * Sequential producer of items: size() gives the count, and next() yields each item in turn.
 */
package com.garsario.core.task;

/**
 * @desc 数据源接口
 */

public interface Source<T> {
    int size();

    T next();
}
