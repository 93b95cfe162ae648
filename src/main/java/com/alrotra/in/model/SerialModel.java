package com.alrotra.in.model;

import java.io.Serializable;

/**
 * 可整体持久化的数据实体<br>
 */
public class SerialModel implements Serializable{
}
