/*
 * Plain serializable holder for an order's amount, payment time and order number, all kept as
 * strings exactly as given, with no formatting or checks.
 */
package com.midato.dictionary.model.entity;

import java.io.Serializable;

/**
 * 支付订单的精简展示信息
 */
public class OrderItem implements Serializable {
    // 支付金额
    private String price;
    // 支付时间
    private String payAt;
    // 订单号
    private String orderNo;

    /**
     * Leaves all three fields null; the other constructor sets them at once.
     */
    public OrderItem() {
    }

    public OrderItem(String price, String payAt, String orderNo) {
        this.price = price;
        this.payAt = payAt;
        this.orderNo = orderNo;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPayAt() {
        return payAt;
    }

    public void setPayAt(String payAt) {
        this.payAt = payAt;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
}
