package com.lanralio.freebee;

/**
 * Common parent of the greenDAO entities in com.lanralio.freebee.dao.
 */
public class ShadowDaoTableParent {
}
