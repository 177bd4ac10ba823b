/*
 * Keeps running totals of bytes and milliseconds over a sliding window for rate estimates. Samples
 * accumulate into one of eight slots, and every tenth sample moves on to the next slot and
 * subtracts that slot's old values before reusing it. Once warmed up, the totals therefore cover
 * the last 70 to 79 samples.
 */
package jp.evdavio.jokei3trial.cache;

import java.util.Arrays;

/**
 * 速度計測クラス
 */
public final class SpeedMeter {

	/** インデックス最大値 */
	private static final int MAX_INDEX = 8;

	/** サンプル回数最大値 */
	private static final int MAX_SAMPLE_SIZE = 10;

	/** 処理したバイト数履歴（サンプル期間毎） */
	private final long[] bytesHistory = new long[MAX_INDEX];

	/** 経過時間履歴（サンプル期間毎） */
	private final long[] timeHistory = new long[MAX_INDEX];

	/** 処理したバイト数の合計値 */
	private long totalBytes;

	/** 経過時間の合計値 */
	private long totalTime;

	/** 履歴インデックス */
	private int histIndex;

	/** サンプル回数 */
	private int sampleSize;

	/**
	 * 速度計測を初期化する
	 */
	public final void reset() {
		Arrays.fill(this.bytesHistory, 0);
		Arrays.fill(this.timeHistory, 0);
		this.totalBytes = 0;
		this.totalTime = 0;
		this.histIndex = 0;
		this.sampleSize = 0;
	}

	/**
	 * サンプリングを行う
	 * 
	 * @param bytes 処理したバイト数
	 * @param ms 経過時間
	 */
	public synchronized final void addSample(long bytes, long ms) {
		// 合計値に加える
		this.totalBytes += bytes;
		this.totalTime += ms;

		// 振り分けるスロットを取得し、それぞれ加える
		int i = this.histIndex;
		this.bytesHistory[i] += bytes;
		this.timeHistory[i] += ms;

		// サンプル回数を増やし、最大値を超えた場合スロットを進め、サンプル回数を元に戻す
		if (++this.sampleSize == MAX_SAMPLE_SIZE) {
			this.sampleSize = 0;
			if (++this.histIndex == MAX_INDEX) {
				this.histIndex = 0;
			}

			// 一番古いスロットを捨て、そのスロットを0に戻す
			this.totalBytes -= this.bytesHistory[this.histIndex];
			this.totalTime -= this.timeHistory[this.histIndex];
			this.bytesHistory[this.histIndex] = 0;
			this.timeHistory[this.histIndex] = 0;
		}
	}

	/**
	 * 処理したバイト数の合計を取得する
	 * 
	 * @return 処理したバイト数の合計
	 */
	public final long getTotalBytes() {
		return this.totalBytes;
	}

	/**
	 * 経過時間の合計を取得する
	 * 
	 * @return 経過時間の合計
	 */
	public final long getTotalTime() {
		return this.totalTime;
	}

}
