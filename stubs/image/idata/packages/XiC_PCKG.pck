<!-- Part of the sample product image, standing in for what the vendor's image builder makes: an edition (package). -->
<Package id="XiC_PCKG" order="3" selected="false" visible="false" xInstallKey="xic">
  <platforms>LIN64</platforms>
  <decoratedSWModules>
    <decoratedSWModule order="1" selected="true" visible="false" readOnly="true"><element>modules/XiC_MODULE.swm</element></decoratedSWModule>
  </decoratedSWModules>
</Package>
