/**
 * Script value of type object whose string form is built from hashCode(), with the class name
 * added when one is given; calling it with a null name yields a new UserObject, and any other name
 * goes to ScriptValue.
 */
public final class UserObject extends ScriptValue
{
	public UserObject()
	{
		typeName = "object";
		longValue = hashCode();
		stringValue = "userobject:@" + longValue;
	}
	
	public UserObject( String objName )
	{
		className = objName;
		typeName = "object";
		longValue = hashCode();
		stringValue = "userobject:" + className + " @" + longValue;
	}

	public final Value callNamed( BytecodeInterpreter interpreter, String name, Value argValue )
			throws ValueException 
	{ 
		if ( name == null )
			return new UserObject();
		return super.callNamed( interpreter, name, argValue );
	}
}
