package com.brivafen.zhihu.network;

/**
 * AddChild 和 EditAccount 各持有一个，不调用它的任何方法
 */
public class Douban {
}
