package net.miralio.frame.afinal.db.table;

/**
 * 主键
 */
public class Id extends Property {

}
