/*
 * Lists the ranking kinds, from hot and latest to weekly and monthly charts.
 */
package cn.zenrevik.offprint.entity;

/**
 * 排行类型
 */
public enum RankType {
	HOT,LATEST,DLOAD_WEEK,DLOAD_MONTH,PLAY_WEEK,PLAY_MONTH,PRIVATE_REC,EDITOR_REC,UP_FASTEST
}
