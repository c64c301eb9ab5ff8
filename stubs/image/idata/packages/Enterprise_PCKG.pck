<!-- Part of the sample product image, standing in for what the vendor's image builder makes: an edition (package). -->
<Package id="Enterprise_PCKG" order="2" selected="false" visible="true" xInstallKey="Enterprise">
  <platforms>LIN64</platforms>
  <decoratedSWModules>
    <decoratedSWModule order="2" selected="true" visible="false" readOnly="true"><element>modules/XiC_MODULE.swm</element></decoratedSWModule>
    <decoratedSWModule order="3" selected="true" visible="true"><element>modules/Tools_Core.swm</element></decoratedSWModule>
    <decoratedSWModule order="4" selected="false" visible="true"><element>modules/Tools_Extras.swm</element></decoratedSWModule>
    <decoratedSWModule order="5" selected="true" visible="true"><element>modules/Tools_Analyzer.swm</element></decoratedSWModule>
  </decoratedSWModules>
</Package>
