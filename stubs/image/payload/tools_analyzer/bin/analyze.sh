#!/bin/sh
echo "Ellarel Tools analyzer"
