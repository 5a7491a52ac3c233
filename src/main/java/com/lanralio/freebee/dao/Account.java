package com.lanralio.freebee.dao;

import com.lanralio.freebee.ShadowDaoTableParent;

import java.util.Date;

/**
 * Entity mapped to table ACCOUNT.
 */
public class Account extends ShadowDaoTableParent {

    private Long id;
    /** Not-null value. */
    private String name;
    /** Not-null value. */
    private String email;
    /** Not-null value. */
    private String password;
    private boolean isMale;
    private boolean isRightHandedness;
    private Integer height;
    private Integer weight;
    private Date birthday;
    /** Not-null value. */
    private String weightUnit;
    /** Not-null value. */
    private String lengthUnit;
    private int walkGoal;
    private int sleepGoalHour;
    /** Not-null value. */
    private String productType;
    private int reminderType;
    private int reminderDistance;
    private int reminderTime;

    public Account() {
    }

    public Account(Long id, String name, String email, String password, boolean isMale, boolean isRightHandedness, Integer height, Integer weight, Date birthday, String weightUnit, String lengthUnit, int walkGoal, int sleepGoalHour, String productType, int reminderType, int reminderDistance, int reminderTime) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.password = password;
        this.isMale = isMale;
        this.isRightHandedness = isRightHandedness;
        this.height = height;
        this.weight = weight;
        this.birthday = birthday;
        this.weightUnit = weightUnit;
        this.lengthUnit = lengthUnit;
        this.walkGoal = walkGoal;
        this.sleepGoalHour = sleepGoalHour;
        this.productType = productType;
        this.reminderType = reminderType;
        this.reminderDistance = reminderDistance;
        this.reminderTime = reminderTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getName() {
        return name;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setName(String name) {
        this.name = name;
    }

    /** Not-null value. */
    public String getEmail() {
        return email;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setEmail(String email) {
        this.email = email;
    }

    /** Not-null value. */
    public String getPassword() {
        return password;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getIsMale() {
        return isMale;
    }

    public void setIsMale(boolean isMale) {
        this.isMale = isMale;
    }

    public boolean getIsRightHandedness() {
        return isRightHandedness;
    }

    public void setIsRightHandedness(boolean isRightHandedness) {
        this.isRightHandedness = isRightHandedness;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /** Not-null value. */
    public String getWeightUnit() {
        return weightUnit;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }

    /** Not-null value. */
    public String getLengthUnit() {
        return lengthUnit;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setLengthUnit(String lengthUnit) {
        this.lengthUnit = lengthUnit;
    }

    public int getWalkGoal() {
        return walkGoal;
    }

    public void setWalkGoal(int walkGoal) {
        this.walkGoal = walkGoal;
    }

    public int getSleepGoalHour() {
        return sleepGoalHour;
    }

    public void setSleepGoalHour(int sleepGoalHour) {
        this.sleepGoalHour = sleepGoalHour;
    }

    /** Not-null value. */
    public String getProductType() {
        return productType;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setProductType(String productType) {
        this.productType = productType;
    }

    public int getReminderType() {
        return reminderType;
    }

    public void setReminderType(int reminderType) {
        this.reminderType = reminderType;
    }

    public int getReminderDistance() {
        return reminderDistance;
    }

    public void setReminderDistance(int reminderDistance) {
        this.reminderDistance = reminderDistance;
    }

    public int getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(int reminderTime) {
        this.reminderTime = reminderTime;
    }

}
