/*
 * Reports the data-saver setting under the key "data_saver" as "ON" or "OFF", or as "NONE" when
 * the config reader returns no flag.
 */
package unnamed;

/**
 * 省データ通信設定のクラス
 */
public final class DataSaverSetting implements Setting {
	@Override
	public String getKey() {
		return "data_saver";
	}

	@Override
	public String getValue() {
		// DataSaver設定の値を取得する
		Boolean isDataSaverEnabled = new ConfigReader().readDataSaverFlag();
		if (isDataSaverEnabled != null) {
			if (isDataSaverEnabled) {
				return "ON";
			} else {
				return "OFF";
			}
		}
		return "NONE";
	}
}
