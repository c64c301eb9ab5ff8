<!-- Part of the sample product image, standing in for what the vendor's image builder makes: an edition (package). -->
<Package id="Standard_PCKG" order="1" selected="true" visible="true" xInstallKey="Standard">
  <platforms>LIN64</platforms>
  <decoratedSWModules>
    <decoratedSWModule order="2" selected="true" visible="false" readOnly="true"><element>modules/XiC_MODULE.swm</element></decoratedSWModule>
    <decoratedSWModule order="3" selected="true" visible="true"><element>modules/Tools_Core.swm</element></decoratedSWModule>
    <decoratedSWModule order="4" selected="false" visible="true"><element>modules/Tools_Extras.swm</element></decoratedSWModule>
  </decoratedSWModules>
  <upgradeToPackages>
    <upgradeToPackage>packages/Enterprise_PCKG.pck</upgradeToPackage>
  </upgradeToPackages>
</Package>
