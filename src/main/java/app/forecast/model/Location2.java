package app.forecast.model;

/**
 * Location bean. Identity rests on key and type only.
 */
public class Location2 {

	private int type;
	private String key;
	private String parentName;
	private String name;
	private String group;
	private String parentCode;
	private Integer position;
	
	
	public void setPosition(Integer position) {
		this.position = position;
	}

	/**
	 * @return the parent's code
	 */
	public String getParentCode() {
		return parentCode;
	}

	/**
	 * @return the group
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * @return the position
	 */
	public Integer getPosition() {
		return position;
	}

	
	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	/**
	 * Equality compares only key and type. Two locations that differ only in name, parent name,
	 * group, parent code or position are equal.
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
		if (type != other.type) {
			return false;
		}
		return true;
	}

	/**
	 * @return the parent's name
	 */
	public String getParentName() {
		return parentName;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares. Changing one method means changing the
		// other.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + type;
		return result;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @param parentCode the parent's code to set
	 */
	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	/**
	 * @param group the group to set
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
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
