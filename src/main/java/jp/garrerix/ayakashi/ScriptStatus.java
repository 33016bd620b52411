/*
 * Holds two script names and a counter; getSaveString joins them as "name,name2,counter", and
 * setSaveString reads that form back, turning "null" into null.
 */
package jp.garrerix.ayakashi;

class ScriptStatus implements Cloneable {
	String name;
	String name2;
	int counter;

	void setName(String name) {
		try {
			// Keeps the text between the last '/' and the last '.', e.g. "data/op01.txt" gives
			// "op01"; when that range is invalid, as with no '.', the whole name is stored.
			this.name = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
		} catch (StringIndexOutOfBoundsException e) {
			this.name = name;
		}
	}

	String getName() {
		return this.name;
	}

	void setName2(String name) {
		try {
			this.name2 = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
		} catch (StringIndexOutOfBoundsException e) {
			this.name2 = name;
		}
	}

	String getName2() {
		return this.name2;
	}

	void setCounter(int counter) {
		this.counter = counter;
	}

	int getCounter() {
		return this.counter;
	}

	void setSaveString(String data) {
		String[] dat = data.split(",");
		if (dat.length == 3) {
			this.name = (dat[0].equals("null")) ? null : dat[0];
			this.name2 = (dat[1].equals("null")) ? null : dat[1];
			this.counter = Integer.parseInt(dat[2]);
		}
	}

	@Override
	public ScriptStatus clone() {
		try {
			return (ScriptStatus) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	String getSaveString() {
		return this.name + "," + this.name2 + "," + this.counter;
	}
}
