/*
 * Real-time state of one bus, read through Gson, with map position, speed, station sequence and
 * arrival status. The later fields (arrvStationNum, positionNum, target, leftDistance, leftTime,
 * leftStation) place the bus relative to a station along the line. compareTo orders buses by
 * target, then remaining stations, then remaining distance when both buses have a target. When
 * either target is missing, it orders them by positionNum. getDisplayId fills the display label
 * from busId the first time it is asked for.
 */
package com.syvezo.bus.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * 车辆实时信息
 *
 */
public class BusInfo implements Comparable<BusInfo>{
	private String busId;
	/**
	 * Gson reads the JSON key "buslineId" into this field, whose Java name differs in letter case.
	 */
	@SerializedName("buslineId")
	private String busLineId;
	private int coordinate;
	private double lng;
	private double lat;
	private double velocity;
	private String isArrvLft;
	private short stationSeqNum;
	private Date actTime;
	private String status;
	private String cardId;
	private String orgName;
	private Double averageVelocity;
    private Double dualSerialNum;
	private boolean luxury;
	
	private int arrvStationNum;
	private float positionNum;
	/**
	 * Boxed Integers stay null when a value is unknown, and compareTo checks them for null before
	 * using them; positionNum is a primitive and defaults to 0.
	 */
	private Integer target;
	private Integer leftDistance;
	private Integer leftTime;
	private Integer leftStation;
	
	// 用于显示
    private String displayId;

	public String getBusId() {
    	return busId;
    }

	public void setBusId(String busId) {
    	this.busId = busId;
    }

	public String getBusLineId() {
    	return busLineId;
    }

	public void setBusLineId(String busLineId) {
    	this.busLineId = busLineId;
    }

	public int getCoordinate() {
    	return coordinate;
    }

	public void setCoordinate(int coordinate) {
    	this.coordinate = coordinate;
    }

	public double getLng() {
    	return lng;
    }

	public void setLng(double lng) {
    	this.lng = lng;
    }

	public double getLat() {
    	return lat;
    }

	public void setLat(double lat) {
    	this.lat = lat;
    }

	public double getVelocity() {
    	return velocity;
    }

	public void setVelocity(double velocity) {
    	this.velocity = velocity;
    }

	public String getIsArrvLft() {
    	return isArrvLft;
    }

	public void setIsArrvLft(String isArrvLft) {
    	this.isArrvLft = isArrvLft;
    }

	public short getStationSeqNum() {
    	return stationSeqNum;
    }

	public void setStationSeqNum(short stationSeqNum) {
    	this.stationSeqNum = stationSeqNum;
    }

	public String getStatus() {
    	return status;
    }

	public void setStatus(String status) {
    	this.status = status;
    }

	public Date getActTime() {
    	return actTime;
    }

	public void setActTime(Date actTime) {
    	this.actTime = actTime;
    }

	public String getCardId() {
    	return cardId;
    }

	public void setCardId(String cardId) {
    	this.cardId = cardId;
    }

	public String getOrgName() {
    	return orgName;
    }

	public void setOrgName(String orgName) {
    	this.orgName = orgName;
    }

    public Double getAverageVelocity() {
		return averageVelocity;
	}

	public void setAverageVelocity(Double averageVelocity) {
		this.averageVelocity = averageVelocity;
	}

    public Double getDualSerialNum() {
        return dualSerialNum;
    }

    public void setDualSerialNum(Double dualSerialNum) {
        this.dualSerialNum = dualSerialNum;
    }

    /**
     * If busId is null, displayId stays null and every later call tries again.
     */
    public String getDisplayId() {
        if (displayId == null) {
            this.generateDisplayId();
        }
        return this.displayId;
    }
	
	/**
	 * Leaves displayId unchanged when busId is null, and otherwise overwrites it with busId.
	 */
	public void generateDisplayId() {
        if (this.busId != null) {
            this.displayId = this.busId;
        }
    }

	public int getArrvStationNum() {
		return arrvStationNum;
	}

	public void setArrvStationNum(int arrvStationNum) {
		this.arrvStationNum = arrvStationNum;
	}

	public float getPositionNum() {
		return positionNum;
	}

	public void setPositionNum(float positionNum) {
		this.positionNum = positionNum;
	}
	
	public Integer getTarget() {
		return target;
	}

	public void setTarget(Integer target) {
		this.target = target;
	}

	public Integer getLeftDistance() {
		return leftDistance;
	}

	public void setLeftDistance(Integer leftDistance) {
		this.leftDistance = leftDistance;
	}

	public Integer getLeftTime() {
		return leftTime;
	}

	public void setLeftTime(Integer leftTime) {
		this.leftTime = leftTime;
	}

	public Integer getLeftStation() {
		return leftStation;
	}

	public void setLeftStation(Integer leftStation) {
		this.leftStation = leftStation;
	}

	public boolean isLuxury() {
		return luxury;
	}

	public void setLuxury(boolean luxury) {
		this.luxury = luxury;
	}
	
	/**
	 * 0:缓慢,-1:正常,1:高速
	 */
	public int getVelocityState() {
		// Worked thresholds: 0.3 gives 0, 1.0 gives -1, 1.5 gives -1 because the upper bound is
		// inclusive, and 2.0 gives 1; any negative speed counts as slow.
		return velocity < 0.5 ? 0 : (velocity <= 1.5 ? -1 : 1);
	}
	
	@Override
	public int compareTo(BusInfo another) {
		// The keyed path runs only when both buses have a target; if either is null, the
		// comparison falls back to positionNum for that pair.
		if (this.target != null && another.target != null) {
			int compare = this.target.compareTo(another.target);
			// Example: both targets are 3 and leftStation is 2 against 5, so Integer.compareTo
			// returns -1 and this bus sorts first.
			if (compare == 0) {
				// target 相同时，按剩余站数比较
				if (this.leftStation != null && another.leftStation != null) {
					compare = this.leftStation.compareTo(another.leftStation);
					if (compare != 0) {
						return compare;
					}
				}
				// 剩余站数也相同时，按剩余距离比较
				if (this.leftDistance != null && another.leftDistance != null) {
					// Reached when leftStation is tied or missing on either side; leftDistance 300
					// against 120 returns 1.
					compare = this.leftDistance.compareTo(another.leftDistance);
					if (compare != 0) {
						return compare;
					}
				}
			}
			// Returns the target result, or 0 when every available key ties.
			return compare;
		} else {
			// Explicit comparisons avoid the float-to-int conversion a subtraction would need; a
			// NaN positionNum fails both tests and counts as equal.
			if (this.positionNum < another.positionNum) {
				return -1;
			} else if (this.positionNum > another.positionNum) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
