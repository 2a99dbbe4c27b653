package com.talbelia.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class Map2Json
{
    public static String map2String(Map<String,Object> map) {
        return JSON.toJSONString(map);
    }
}
