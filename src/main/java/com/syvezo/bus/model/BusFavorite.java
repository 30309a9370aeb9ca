/*
 * ORMLite table entity for a user's saved trip: a bus line with a boarding and an alighting
 * station, tied to a city area. busLine is a foreign reference that ORMLite reloads when the row
 * is read, while buslineId keeps the raw line id in its own column. The FIELD_ constants give
 * column names for queries by user, area and usage count. activeTimes counts boardings and is
 * raised in memory by addActiveTimes. The primary key id is not set by either constructor and is
 * given through setId.
 */
package com.syvezo.bus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 收藏数据实体类
 *
 */
@DatabaseTable
public class BusFavorite {

	/**
	 * These strings equal the field names, which ORMLite uses as column names by default, so
	 * queries on userId, area and activeTimes can refer to them.
	 */
	public final static String FIELD_USER_ID = "userId";
	public final static String FIELD_AREA = "area";
	public final static String FIELD_ACTIVE = "activeTimes";

	@DatabaseField(id = true)
	private String id;//收藏id

	@DatabaseField(canBeNull = false)
	private String favoriteTag;//收藏标识id

	@DatabaseField(canBeNull = false)
	private String buslineId;//线路id

    /**
     * Only the BusLine id is stored in this column, and foreignAutoRefresh loads the full BusLine
     * when a favorite is read. The constructor leaves it null, so it must be set with setBusLine
     * before the not-null column will accept the row.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
	private BusLine busLine;//线路

	@DatabaseField(canBeNull = false)
	private String userId;//用户id

	@DatabaseField(canBeNull = false)
	private String getOnStationId;//上车站台id

	@DatabaseField(canBeNull = false)
	private String getOffStationId;//下车站台id

    /**
     * Plain ints with no not-null rule, so a favorite with no station counts set stores 0 for
     * both.
     */
    @DatabaseField
    private int getOnStationNum;// 上车站台数

    @DatabaseField
    private int getOffStationNum;// 下车站台数

	@DatabaseField(canBeNull = false)
	/** 关联的城市区域Id **/
	private Integer area;

	/**
	 * The column default of 0 matches the Java default of the int field, so new rows and new
	 * objects both start at zero boardings.
	 */
	@DatabaseField(defaultValue = "0")
	/** 上车次数 **/
	private int activeTimes;

	@DatabaseField
	/** 状态 **/
	private String state;

	@DatabaseField
	/** 更新时间 **/
	private Date updateTime;

	/**
	 * ORMLite needs this no-argument constructor to build objects when it reads rows.
	 */
	public BusFavorite() {

	}

	/**
	 * Leaves id, busLine, the station counts, state and updateTime unset, and activeTimes at 0.
	 */
	public BusFavorite(String favoriteTag, String userId, String buslineId,
			String getOnStationId, String getOffStationId, Integer area) {
		this.favoriteTag = favoriteTag;
		this.userId = userId;
		this.buslineId = buslineId;
		this.getOnStationId = getOnStationId;
		this.getOffStationId = getOffStationId;
		this.area = area;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getActiveTimes() {
		return activeTimes;
	}

	/**
	 * Changes only the object in memory; the row keeps its old count until it is written back
	 * through a DAO.
	 */
	public void addActiveTimes() {
		this.activeTimes++;
	}

	public Integer getArea() {
		return area;
	}

	public void setArea(Integer area) {
		this.area = area;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBusLineId() {
		return buslineId;
	}

	public void setBusLineId(String lineId) {
		this.buslineId = lineId;
	}

	public String getFavoriteTag() {
		return favoriteTag;
	}

	public void setFavoriteTag(String favoriteTag) {
		this.favoriteTag = favoriteTag;
	}

	public String getGetOnStationId() {
		return getOnStationId;
	}

	public void setGetOnStationId(String getOnStationId) {
		this.getOnStationId = getOnStationId;
	}

	public String getGetOffStationId() {
		return getOffStationId;
	}

	public void setGetOffStationId(String getOffStationId) {
		this.getOffStationId = getOffStationId;
	}

	public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

	public BusLine getBusLine() {
		return busLine;
	}

	public void setBusLine(BusLine busLine) {
		this.busLine = busLine;
	}

    public int getGetOnStationNum() {
        return getOnStationNum;
    }

    public void setGetOnStationNum(int getOnStationNum) {
        this.getOnStationNum = getOnStationNum;
    }

    public int getGetOffStationNum() {
        return getOffStationNum;
    }

    public void setGetOffStationNum(int getOffStationNum) {
        this.getOffStationNum = getOffStationNum;
    }
}
