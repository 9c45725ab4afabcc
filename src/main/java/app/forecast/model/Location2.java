package app.forecast.model;

/**
 * Location bean. Identity rests on key and code only.
 */
public class Location2 {

	private int code;
	private String key;
	private String name;
	private String province;
	private String town;
	private String label;
	private Integer position;
	
	
	public void setPosition(Integer position) {
		this.position = position;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the town
	 */
	public String getTown() {
		return town;
	}

	/**
	 * @return the position
	 */
	public Integer getPosition() {
		return position;
	}

	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Equality compares only key and code. Two locations that differ only in name, province, town,
	 * label or position are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class is compared, so an instance of a subclass never equals a Location2.
		if (Location2.class != obj.getClass()) {
			return false;
		}
		final Location2 other = (Location2) obj;
		if (key == null) {
			if (other.key != null) {
				return false;
			}
		} else if (!key.equals(other.key)) {
			return false;
		}
		if (code != other.code) {
			return false;
		}
		return true;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares. Changing one method means changing the
		// other.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + code;
		return result;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param town the town to set
	 */
	public void setTown(String town) {
		this.town = town;
	}

	/**
	 * @param province the province to set
	 */
	public void setProvince(String province) {
		this.province = province;
	}

	/**
	 * @return the province
	 */
	public String getProvince() {
		return province;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(final String key) {
		this.key = key;
	}
	
}
