package com.miririx.baodai.entity;

import java.io.Serializable;

/**
 * 封装数据
 *
 */

public class BaseEntity implements Serializable {
}
