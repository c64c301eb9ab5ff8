<!-- Part of the sample product image, standing in for what the vendor's image builder makes: an archive descriptor (the image builder fills in the sizes and checksum). -->
<Archive id="tools_extras" size="@SIZE@" unCompressedSize="@UNCOMPRESSED_SIZE@" numberOfFiles="@NUMBER_OF_FILES@">
  <platforms>LIN64</platforms>
  <md5Checksum>@MD5@</md5Checksum>
</Archive>
