// Stands in for the class the Android build tools (data-binding compiler) generate for the app
// module: DataBindingUtil creates it and it hands lookups on to the app's own mapper, which brings
// in the mappers of the libraries it depends on.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.zentaria.caa.ipebg.eprotal.DataBinderMapperImpl());
  }
}
