/*
 * The view loader reports each load's success, or its failure with error text.
 */
package com.telnodex.zyadaggregate.zyagadviewapi;

public interface IZYAGAdviewApiViewLoaderCallback {
    void onLoadSuccess();
    void onLoadFailure(String error);
}
