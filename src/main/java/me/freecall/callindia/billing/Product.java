/*
 * Mutable product entry: server reply fills id, credits, hot and discount; BillingManager fills
 * prices.
 */
package me.freecall.callindia.billing;

public class Product {
    public String productId = "";
    public int credits = 30000;
    public String price = "";
    public String displayPrice = "";
    public boolean hot = false;
    public double discount = 1.0;
}
