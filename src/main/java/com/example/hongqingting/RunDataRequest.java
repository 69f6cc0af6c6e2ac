/*
 * Holds one run's details as public string fields for a request; it has no behavior and every
 * field starts as null.
 */
package com.example.hongqingting;

public class RunDataRequest {


    public String studentno;
    public String eventno;
    public String begintime;
    public String endtime;
    public String distance;
    public String usetime;
    public String pointstatus;
    public String location;
    public String path;
    public String schoolno;
    public String speed;
    public String uid;
    public String atttype;
    public String ruleid;

}
