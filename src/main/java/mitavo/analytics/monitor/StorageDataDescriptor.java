/*
 * Pairs a product id with a StorageDataType to name one storage slot. For example, toString gives
 * "DataType=SessionData - " followed by the id.
 */
package mitavo.analytics.monitor;

public class StorageDataDescriptor {

	private final String productId;

	private final StorageDataType dataType;

	public StorageDataDescriptor(String productId, StorageDataType dataType) {
		this.productId = productId;
		this.dataType = dataType;
	}

	public StorageDataType getDataType() {
		return dataType;
	}

	public String getProductId() {
		return productId;
	}

	@Override
	public String toString() {
		// Calls name() on the data type, so a descriptor built with a null type throws here.
		return String.format("DataType=%s - %s", this.getDataType().name(), this
				.getProductId());
	}
}
