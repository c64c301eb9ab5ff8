#!/bin/sh
echo "Ellarel Tools extras"
