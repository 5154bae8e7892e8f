// Stand-in for the JST JSF faces-config EMF model (not served): the factory of new, unattached elements
// (see DomElement); they join the file's tree when added to a model list or set on a model element.
package org.eclipse.jst.jsf.facesconfig.emf;

public class FacesConfigFactory {
	public static final FacesConfigFactory eINSTANCE = new FacesConfigFactory();

	public ManagedBeanType createManagedBeanType() { return new ManagedBeanType(); }
	public ManagedBeanNameType createManagedBeanNameType() { return new ManagedBeanNameType(); }
	public ManagedBeanClassType createManagedBeanClassType() { return new ManagedBeanClassType(); }
	public ManagedBeanScopeType createManagedBeanScopeType() { return new ManagedBeanScopeType(); }
	public ManagedPropertyType createManagedPropertyType() { return new ManagedPropertyType(); }
	public PropertyNameType createPropertyNameType() { return new PropertyNameType(); }
	public ValueType createValueType() { return new ValueType(); }
	public KeyType createKeyType() { return new KeyType(); }
	public MapEntriesType createMapEntriesType() { return new MapEntriesType(); }
	public MapEntryType createMapEntryType() { return new MapEntryType(); }
	public ListEntriesType createListEntriesType() { return new ListEntriesType(); }
}
