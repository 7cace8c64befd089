package com.telnodex.zyadaggregate.zyagmi;

//暂不支持
public class ZYAGMiSplashAdapter {
}
