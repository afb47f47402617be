public final class UserObject extends ScriptValue
{
	public UserObject()
	{
		type = "object";
		hash = hashCode();
		label = "userobject:@" + hash;
	}
	
	public UserObject( String objName )
	{
		name = objName;
		type = "object";
		hash = hashCode();
		label = "userobject:" + name + " @" + hash;
	}

	public final Value callNamed( BytecodeInterpreter interpreter, String name, Value argValue )
			throws ValueException 
	{ 
		// A null name creates a new empty UserObject. Other names go to ScriptValue.
		if ( name == null )
			return new UserObject();
		return super.callNamed( interpreter, name, argValue );
	}
}
