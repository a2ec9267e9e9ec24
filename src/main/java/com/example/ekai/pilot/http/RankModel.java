/*
 * Carries one ranking row as seven strings and lets Android pass it between components as a
 * Parcel. The constructor reads the Parcel and writeToParcel writes it in the same field order,
 * and CREATOR rebuilds instances from that stream. ResponseBodyUtil also fills instances from JSON
 * with Gson, which matches JSON keys to these field names.
 */
package com.example.ekai.pilot.http;

import android.os.Parcel;
import android.os.Parcelable;

public class RankModel implements Parcelable {
    /**
     * Android requires this public static CREATOR to rebuild a RankModel, or to allocate an array
     * of them, when unparcelling.
     */
    public static final Creator<RankModel> CREATOR = new Creator<RankModel>() {
        @Override
        public RankModel createFromParcel(Parcel in) {
            return new RankModel(in);
        }

        @Override
        public RankModel[] newArray(int size) {
            return new RankModel[size];
        }
    };
    /**
     * These field names double as the JSON keys Gson reads, so renaming one stops that key from
     * being filled.
     */
    String team_px;
    String level;
    String user_name;
    String team_name;
    String ig_name;
    String count_score;
    String rank;

    /**
     * Reads the strings back in exactly the order writeToParcel wrote them; reordering either side
     * shifts every value into the wrong field.
     */
    protected RankModel(Parcel in) {
        team_px = in.readString();
        level = in.readString();
        user_name = in.readString();
        team_name = in.readString();
        ig_name = in.readString();
        count_score = in.readString();
        rank = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(team_px);
        dest.writeString(level);
        dest.writeString(user_name);
        dest.writeString(team_name);
        dest.writeString(ig_name);
        dest.writeString(count_score);
        dest.writeString(rank);
    }

    public String getTeam_px() {
        return team_px;
    }

    public void setTeam_px(String team_px) {
        this.team_px = team_px;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getTeam_name() {
        return team_name;
    }

    public void setTeam_name(String team_name) {
        this.team_name = team_name;
    }

    public String getIg_name() {
        return ig_name;
    }

    public void setIg_name(String ig_name) {
        this.ig_name = ig_name;
    }

    public String getCount_score() {
        return count_score;
    }

    public void setCount_score(String count_score) {
        this.count_score = count_score;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }
}
