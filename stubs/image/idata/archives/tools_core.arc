<Archive id="tools_core" size="@SIZE@" unCompressedSize="@UNCOMPRESSED_SIZE@" numberOfFiles="@NUMBER_OF_FILES@">
  <platforms>LIN64</platforms>
  <md5Checksum>@MD5@</md5Checksum>
</Archive>
