package com.velriza.obj;

/**
 * A cached prayer-centre graph period (row of the graph table).
 */
public class Graph {
	private String id;
	private int score;
	private int count_prays;
	private int count_people_prayed_you;
	private int count_published_prays;
	private int percentage_prayed;
	private int percentage_pc;
	private int type;
	private float[] graph;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getCount_prays() {
		return count_prays;
	}

	public void setCount_prays(int count_prays) {
		this.count_prays = count_prays;
	}

	public int getCount_people_prayed_you() {
		return count_people_prayed_you;
	}

	public void setCount_people_prayed_you(int count_people_prayed_you) {
		this.count_people_prayed_you = count_people_prayed_you;
	}

	public int getCount_published_prays() {
		return count_published_prays;
	}

	public void setCount_published_prays(int count_published_prays) {
		this.count_published_prays = count_published_prays;
	}

	public int getPercentage_prayed() {
		return percentage_prayed;
	}

	public void setPercentage_prayed(int percentage_prayed) {
		this.percentage_prayed = percentage_prayed;
	}

	public int getPercentage_pc() {
		return percentage_pc;
	}

	public void setPercentage_pc(int percentage_pc) {
		this.percentage_pc = percentage_pc;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float[] getGraph() {
		return graph;
	}

	public void setGraph(float[] graph) {
		this.graph = graph;
	}
}
